/*
 * Drives MainActivity through its real screens against a local stub server. Each test launches the
 * activity with ActivityScenario, waits for text with espera, and acts through the Compose test
 * rule or, for the osmdroid map, through raw touch events. The session lives in the app's
 * SharedPreferences, so a login in one launch decides which screen the next launch within the same
 * test opens.
 */
package br.com.bratavo.app

import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import br.com.bratavo.app.data.BrataVoClient
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The jobs as a user runs them: MainActivity against stubs/servidor.py (see pom.xml). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {

    /**
     * An empty rule has no activity of its own; it attaches to whichever activity ActivityScenario
     * launches inside a test.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The view model factory keeps the Application it was first made with; Robolectric keeps it across tests. */
    @Before
    fun novaInstalacao() {
        // Clears the factory's static reference through reflection so each test's view models are
        // built on the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Polls for up to 15 seconds and matches substrings, which suits screens that wait on the
     * network. On timeout it throws and fails the test.
     */
    private fun espera(texto: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun entrar(identificador: String, senha: String) {
        // Waiting first ensures the login form is composed before the fields are looked up by
        // their labels.
        espera("Entrar")
        rule.onNodeWithText("E-mail ou CPF").performTextInput(identificador)
        rule.onNodeWithText("Senha").performTextInput(senha)
        rule.onNodeWithText("Entrar").performClick()
    }

    /** Taps a vehicle's dot on the osmdroid map, as a finger would, once the screen has been drawn. */
    private fun tocarVeiculo(cena: ActivityScenario<MainActivity>, nome: String) {
        // Capturing the root forces a layout and draw pass, so the map has a size and its
        // projection gives real pixel positions.
        rule.onRoot().captureToImage()
        lateinit var mapa: MapView
        cena.onActivity { mapa = achar(it.window.decorView)!! }
        // Finds the marker whose title equals nome and converts its geographic position into pixel
        // coordinates within the map view.
        val ponto = mapa.projection.toPixels(mapa.overlays.filterIsInstance<Marker>().first { it.title == nome }.position, null)
        // A DOWN and then an UP at the same point and timestamp reach the map as a tap.
        for (acao in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            mapa.dispatchTouchEvent(MotionEvent.obtain(0, 0, acao, ponto.x.toFloat(), ponto.y.toFloat(), 0))
        }
        // Runs the main looper's pending and delayed work for one simulated second, so the tap is
        // handled and the screen recomposes before the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Searches the view tree depth-first and returns the first MapView found, or null.
     */
    private fun achar(v: View): MapView? = v as? MapView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { achar(g.getChildAt(it)) } }

    @Test
    fun semSessaoAbreLoginEComSessaoAbreMapa() {
        ActivityScenario.launch(MainActivity::class.java).use { espera("Entrar") }
        // Logging in through a fresh client stores the session in the shared preferences, which
        // the next launch reads.
        runBlocking { BrataVoClient(app).login("ana@frota.example", "frota123") }
        ActivityScenario.launch(MainActivity::class.java).use { espera("5 veículo(s) no mapa") }
    }

    @Test
    fun loginComContaBoaMostraOsVeiculosNoMapa() {
        ActivityScenario.launch(MainActivity::class.java).use {
            entrar("ana@frota.example", "frota123")
            espera("5 veículo(s) no mapa")
        }
    }

    @Test
    fun loginRecusadoEPrimeiroAcessoDizemPorQue() {
        ActivityScenario.launch(MainActivity::class.java).use {
            entrar("ana@frota.example", "errada")
            espera("E-mail/CPF ou senha inválidos.")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            entrar("bruno@frota.example", "trocar123")
            espera("Primeiro acesso: defina sua senha no site (portal.example) e entre de novo.")
        }
    }

    @Test
    fun tocarNoPontoAbreAFichaEVoltarFecha() {
        ActivityScenario.launch(MainActivity::class.java).use { cena ->
            entrar("ana@frota.example", "frota123")
            espera("5 veículo(s) no mapa")
            tocarVeiculo(cena, "Caminhão Atego")
            espera("FRT7D89")
            // The plate and the Bloqueado status show that the sheet for the tapped vehicle is
            // open.
            rule.onNodeWithText("Bloqueado").assertExists()
            Espresso.pressBack()
            // Back closes the sheet, and the wait passes once no node shows the vehicle's name.
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Caminhão Atego").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun bloquearVeiculoEmMovimentoAvisaEFicaPendente() {
        ActivityScenario.launch(MainActivity::class.java).use { cena ->
            entrar("ana@frota.example", "frota123")
            espera("5 veículo(s) no mapa")
            tocarVeiculo(cena, "Strada Branca")
            rule.onNodeWithText("Bloquear motor").performClick()
            // Both texts must appear: the confirmation that the command was sent and the
            // in-progress status.
            espera("Bloqueio enviado. O motor corta na próxima parada.")
            espera("Comando em andamento…")
        }
    }

    @Test
    fun sairVoltaAoLoginEEsqueceASessao() {
        ActivityScenario.launch(MainActivity::class.java).use {
            entrar("ana@frota.example", "frota123")
            espera("5 veículo(s) no mapa")
            rule.onNodeWithContentDescription("Sair").performClick()
            espera("Entrar")
        }
        // A fresh launch still shows the login form, which shows the token was removed and not
        // just that the screen changed.
        ActivityScenario.launch(MainActivity::class.java).use { espera("Entrar") }
    }
}
