/*
 * Wraps content in Material 3 with a fixed light scheme built from Cb; colour roles not set here
 * keep the lightColorScheme defaults.
 */
package com.bravevo.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level, so every BravevoTheme call shares this scheme.
 */
private val LightScheme =
    lightColorScheme(
        primary = Cb.brand,
        onPrimary = Color.White,
        background = Cb.bg,
        onBackground = Cb.ink,
        surface = Cb.card,
        onSurface = Cb.ink,
        error = Cb.err,
        outline = Cb.line,
    )

@Composable
fun BravevoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightScheme, content = content)
}
