package br.com.bratavo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep the darkColorScheme defaults.
 */
private val BrataVoColors = darkColorScheme(
    primary = Verde,
    onPrimary = VerdeTinta,
    secondary = Verde,
    background = Bg,
    onBackground = TextoForte,
    surface = Surface1,
    onSurface = TextoForte,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextoSec,
    error = Vermelho,
)

@Composable
fun BrataVoTheme(content: @Composable () -> Unit) {
    // The same dark scheme applies whatever the system theme is.
    MaterialTheme(colorScheme = BrataVoColors, content = content)
}
