package com.lanromex.nimbo.ui

/** Parámetros estáticos de una esfera de luz: ciclo, centro, amplitudes y fase. */
internal data class Blob(
    val periodMs: Int,
    val ax: Float, val ay: Float,   // amplitud horizontal / vertical (fracción del lado)
    val ox: Float, val oy: Float,   // centro (centro = 0.5)
    val freqY: Float,               // relación de frecuencia vertical (Lissajous)
    val phase: Float
)
