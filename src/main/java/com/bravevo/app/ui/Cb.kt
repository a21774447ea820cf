/*
 * Defines the app's fixed colour palette as a singleton of Compose colours, each an opaque ARGB
 * literal; BravevoTheme maps several into the Material light scheme.
 */
package com.bravevo.app.ui

import androidx.compose.ui.graphics.Color

/** Bravevo 调色板。 */
object Cb {
    val bg = Color(0xFFF4F6F9)
    val card = Color(0xFFFFFFFF)
    val ink = Color(0xFF10151C)
    val muted = Color(0xFF6B7684)
    val line = Color(0xFFE3E8EF)
    val brand = Color(0xFF2F6BFF)
    val brandSoft = Color(0xFFEAF0FF)
    val ok = Color(0xFF12805C)
    val okSoft = Color(0xFFE6F5EF)
    val err = Color(0xFFC0392B)
    val errSoft = Color(0xFFFDECEA)
    val py = Color(0xFF3572A5)
    val c = Color(0xFF6E6E6E)
    val cpp = Color(0xFFF34B7D)
}
