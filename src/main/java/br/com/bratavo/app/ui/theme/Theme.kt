/*
 * Wraps composable content in MaterialTheme with one fixed dark color scheme built from the
 * palette constants.
 */
package br.com.bratavo.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here keep darkColorScheme defaults; primary and secondary share verde.
 */
private val BrataVoColors = darkColorScheme(
    primary = verde,
    onPrimary = verdeTinta,
    secondary = verde,
    background = bg,
    onBackground = textoForte,
    surface = surface1,
    onSurface = textoForte,
    surfaceVariant = surface2,
    onSurfaceVariant = textoSec,
    error = vermelho,
)

@Composable
fun BrataVoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = BrataVoColors, content = content)
}
