/*
 * Fixed, fully opaque ARGB colors for the dark palette; the theme maps them onto Material 3 color
 * roles.
 */
package br.com.bratavo.app.ui.theme

import androidx.compose.ui.graphics.Color

val bg = Color(0xFF0B0F14)
val surface1 = Color(0xFF101720)
val surface2 = Color(0xFF161E27)
val verde = Color(0xFF39D84A)
val verdeTinta = Color(0xFF06210B)
val textoForte = Color(0xFFE6EDF3)
val textoSec = Color(0xFF7D8B9A)
val vermelho = Color(0xFFEF4444)
val amarelo = Color(0xFFF59E0B)
