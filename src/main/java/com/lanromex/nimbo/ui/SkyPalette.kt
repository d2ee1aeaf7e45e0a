package com.lanromex.nimbo.ui

import androidx.compose.ui.graphics.Color

/**
 * Paleta del sky layer: un color base, tres acentos y una intensidad.
 */
data class SkyPalette(
    val base: Color,
    val a: Color,
    val b: Color,
    val c: Color,
    val intensity: Float
)
