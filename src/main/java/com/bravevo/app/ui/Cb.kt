package com.bravevo.app.ui

import androidx.compose.ui.graphics.Color

/** Bravevo 调色板。 */
object Cb {
    /**
     * Literals are 0xAARRGGBB, so the leading FF keeps every color fully opaque.
     */
    val Bg = Color(0xFFF4F6F9)
    val Card = Color(0xFFFFFFFF)
    val Ink = Color(0xFF10151C)
    val Muted = Color(0xFF6B7684)
    val Line = Color(0xFFE3E8EF)
    val Brand = Color(0xFF2F6BFF)
    val BrandSoft = Color(0xFFEAF0FF)
    val Ok = Color(0xFF12805C)
    val OkSoft = Color(0xFFE6F5EF)
    val Err = Color(0xFFC0392B)
    val ErrSoft = Color(0xFFFDECEA)
    val Py = Color(0xFF3572A5)
    val C = Color(0xFF6E6E6E)
    val Cpp = Color(0xFFF34B7D)
}
