/*
 * Launches the app through its launcher intent and waits until either the login form or the map's
 * vehicle count is on screen. It then saves a PNG of the root so the starting screen can be
 * inspected without a device.
 */
package br.com.bratavo.app

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (its name is outside the suite's): Robolectric is the Android host here. It
 * opens the app as the launcher does and writes what the screen shows, once the start has settled,
 * to target/inicio.png. Run by `mvn -q test -Dtest=Inicio`, which also starts stubs/servidor.py.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Inicio {

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun abrir() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // getLaunchIntentForPackage resolves the activity declared as the launcher entry, and the
        // !! fails the run if none is declared.
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            rule.waitUntil(15_000) {
                // Either screen counts as settled, because the stored session decides which one
                // opens.
                rule.onAllNodes(hasText("Entrar") or hasText("no mapa", substring = true)).fetchSemanticsNodes().isNotEmpty()
            }
            val png = File("target/inicio.png")
            // The path is relative to the working directory. PNG is lossless, so the quality
            // argument of 100 has no effect.
            png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("BrataVo: the screen is in ${png.absolutePath}")
        }
    }
}
