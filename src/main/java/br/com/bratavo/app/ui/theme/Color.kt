package br.com.bratavo.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB hex; the leading 0xFF keeps every value fully opaque.
 */
val Bg = Color(0xFF0B0F14)
val Surface1 = Color(0xFF101720)
val Surface2 = Color(0xFF161E27)
val Verde = Color(0xFF39D84A)
val VerdeTinta = Color(0xFF06210B)
val TextoForte = Color(0xFFE6EDF3)
val TextoSec = Color(0xFF7D8B9A)
val Vermelho = Color(0xFFEF4444)
val Amarelo = Color(0xFFF59E0B)
