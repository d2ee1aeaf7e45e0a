package com.lanromex.nimbo.data

/** Clima actual simplificado: weather code, temperatura y si es de día. */
data class Weather(
    val code: Int,
    val temperatureC: Float,
    val isDay: Boolean,
) {
    /**
     * Recomputed from code on each read and excluded from equals.
     */
    val sky: Sky get() = skyOf(code)
}
