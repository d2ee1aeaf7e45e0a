/*
 * Turns numeric weather codes into a coarse Sky category and a short Spanish description. Weather
 * does not store its sky; it recomputes it through skyOf on each read.
 */
package com.lanromex.nimbo.data

/** Clima actual simplificado: weather code, temperatura y si es de día. */
data class Weather(
    val code: Int,
    val temperatureC: Float,
    val isDay: Boolean,
) {
    val sky: Sky get() = skyOf(code)
}

/**
 * Any code not listed, for example 4, falls back to CLOUDY instead of failing.
 */
fun skyOf(code: Int): Sky = when (code) {
    0, 1 -> Sky.CLEAR
    2 -> Sky.CLOUDY
    3 -> Sky.OVERCAST
    45, 48 -> Sky.FOG
    51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82 -> Sky.RAIN
    71, 73, 75, 77, 85, 86 -> Sky.SNOW
    95, 96, 99 -> Sky.STORM
    else -> Sky.CLOUDY
}

/**
 * Unlisted codes return a dash. For example, code 4 reads as CLOUDY in skyOf but shows "—" here.
 */
fun describir(code: Int): String = when (code) {
    0 -> "despejado"
    1 -> "casi despejado"
    2 -> "parcialmente nublado"
    3 -> "cubierto"
    45, 48 -> "niebla"
    51, 53, 55 -> "llovizna"
    56, 57 -> "llovizna helada"
    61, 63 -> "lluvia"
    65 -> "lluvia fuerte"
    66, 67 -> "lluvia helada"
    71, 73 -> "nieve"
    75 -> "nieve intensa"
    77 -> "aguanieve"
    80, 81 -> "chubascos"
    82 -> "chubascos fuertes"
    85, 86 -> "chubascos de nieve"
    95 -> "tormenta"
    96, 99 -> "tormenta con granizo"
    else -> "—"
}
