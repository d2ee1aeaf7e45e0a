package com.lanromex.nimbo.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.lanromex.nimbo.data.Sky
import com.lanromex.nimbo.data.Weather
import com.lanromex.nimbo.ui.theme.NeonCian
import com.lanromex.nimbo.ui.theme.NeonRosa
import com.lanromex.nimbo.ui.theme.NeonVerde
import com.lanromex.nimbo.ui.theme.Vacio

/**
 * This also serves as the noon anchor, so at 12:00 with no weather the result equals it.
 */
val DefaultSky = SkyPalette(
    Vacio, NeonVerde, NeonRosa, NeonCian, 1.0f,
)

/**
 * Anclas horarias de la paleta del cielo; entre dos anclas vecinas se
 * interpola, con vuelta de la última a la primera pasada la medianoche.
 */
private val anchors = listOf(
    Anchor(2f, SkyPalette(Color(0xFF05060E), NeonCian, Color(0xFF6A4CFF), Color(0xFF1E3A8A), 0.7f)),
    Anchor(6f, SkyPalette(Color(0xFF0E0810), Color(0xFFFF7E5F), NeonRosa, Color(0xFFFFC36B), 0.9f)),
    Anchor(12f, DefaultSky),
    Anchor(18f, SkyPalette(Color(0xFF0C060A), Color(0xFFFF5E3A), Color(0xFFB14CFF), NeonRosa, 0.95f)),
    Anchor(22f, SkyPalette(Color(0xFF07060E), Color(0xFF6A4CFF), Color(0xFF1E3A8A), NeonCian, 0.75f)),
)

private val GRIS = Color(0xFF8A8F99)
private val LLUVIA = Color(0xFF2A6FB0)
private val NIEVE = Color(0xFFCFE8FF)
private val TORMENTA = Color(0xFF7A3CFF)

/**
 * Paleta del cielo para la hora dada, modulada por el clima: despejado sube
 * la intensidad, nubes y niebla desaturan hacia gris, y lluvia, nieve y
 * tormenta desplazan los acentos hacia un color propio.
 */
fun skyPaletteFor(hour: Float, weather: Weather?): SkyPalette {
    val base = basePalette(hour)
    // Without weather, only the time-of-day palette applies.
    if (weather == null) return base
    return when (weather.sky) {
        // Intensity can exceed 1 here. At noon it becomes 1.08.
        Sky.CLEAR -> base.copy(intensity = base.intensity * 1.08f)
        Sky.CLOUDY -> desaturate(base, 0.25f, 0.85f)
        Sky.OVERCAST -> desaturate(base, 0.45f, 0.65f)
        Sky.FOG -> desaturate(base, 0.6f, 0.55f)
            .copy(base = lerp(base.base, Color(0xFF20242B), 0.4f))
        Sky.RAIN -> shift(base, LLUVIA, amount = 0.4f, intensityMul = 0.7f)
        Sky.SNOW -> shift(base, NIEVE, amount = 0.45f, intensityMul = 0.85f)
            .copy(base = lerp(base.base, Color(0xFF10161F), 0.5f))
        Sky.STORM -> shift(base, TORMENTA, amount = 0.45f, intensityMul = 0.7f)
    }
}

/** Desatura los acentos hacia gris y escala la intensidad. */
private fun desaturate(p: SkyPalette, amount: Float, intensityMul: Float) = p.copy(
    a = lerp(p.a, GRIS, amount),
    b = lerp(p.b, GRIS, amount),
    c = lerp(p.c, GRIS, amount),
    intensity = p.intensity * intensityMul,
)

/** Desplaza los acentos hacia el color del clima (el segundo con menos fuerza). */
private fun shift(p: SkyPalette, toward: Color, amount: Float, intensityMul: Float) = p.copy(
    a = lerp(p.a, toward, amount),
    b = lerp(p.b, toward, amount * 0.7f),
    c = lerp(p.c, toward, amount),
    intensity = p.intensity * intensityMul,
)

/** Paleta del instante por lerp real entre las dos anclas vecinas (envolvente). */
private fun basePalette(hour: Float): SkyPalette {
    // This maps any hour into [0, 24), including negatives. For example, -1 becomes 23 and 25
    // becomes 1.
    val h = ((hour % 24f) + 24f) % 24f
    for (i in anchors.indices) {
        val current = anchors[i]
        val next = anchors[(i + 1) % anchors.size]
        val h0 = current.hour
        val h1 = next.hour
        // Only the last segment (22 → 2) wraps, becoming 22..26.
        val end = if (h1 > h0) h1 else h1 + 24f
        // An hour before the segment start is moved to the next day. At 1:00, now is 25, which
        // falls only in 22..26 with t = 0.75.
        val now = if (h < h0) h + 24f else h
        // Ends are inclusive. At an anchor hour the earlier segment matches first with t = 1,
        // which gives that anchor's palette.
        if (now in h0..end) {
            val t = ((now - h0) / (end - h0)).coerceIn(0f, 1f)
            return lerpPalette(current.palette, next.palette, t)
        }
    }
    // This is reached only when no segment matches, as with a NaN hour.
    return anchors[0].palette
}

private fun lerpPalette(x: SkyPalette, y: SkyPalette, t: Float) = SkyPalette(
    lerp(x.base, y.base, t),
    lerp(x.a, y.a, t),
    lerp(x.b, y.b, t),
    lerp(x.c, y.c, t),
    x.intensity + (y.intensity - x.intensity) * t,
)
