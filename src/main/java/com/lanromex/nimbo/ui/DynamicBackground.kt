/*
 * Paints a full-size animated sky: a base fill plus three soft radial glows that drift along
 * Lissajous-style paths. An infinite transition drives one 0..2π phase per blob. A palette change
 * fades each color and the intensity over FADE_MS. On each frame the Canvas reads those animated
 * values, places each glow from its Blob parameters and adds it onto the base.
 */
package com.lanromex.nimbo.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * One duration for all five palette animations, so the colors and the intensity finish their fade
 * together.
 */
private const val FADE_MS = 4000

// Ciclos largos y distintos para cada esfera.
private val blobs = listOf(
    Blob(49_000, ax = 0.34f, ay = 0.30f, ox = 0.42f, oy = 0.40f, freqY = 1.3f, phase = 0f),
    Blob(67_000, ax = 0.38f, ay = 0.26f, ox = 0.58f, oy = 0.62f, freqY = 0.8f, phase = 2.1f),
    Blob(83_000, ax = 0.30f, ay = 0.34f, ox = 0.50f, oy = 0.30f, freqY = 1.7f, phase = 4.0f)
)

@Composable
fun DynamicBackground(
    modifier: Modifier = Modifier,
    palette: SkyPalette = DefaultSky
) {
    // Each phase loops in its blob's own period, so the first blob circles once every 49 seconds.
    val t = rememberInfiniteTransition(label = "fondo")

    // Una fase 0..2π por esfera, cada una a su ritmo.
    val phases = blobs.mapIndexed { i, b ->
        t.animateFloat(
            initialValue = 0f,
            targetValue = (2.0 * PI).toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = b.periodMs, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "p$i"
        )
    }

    // Cada color se interpola por su cuenta.
    val base by animateColorAsState(palette.base, tween(FADE_MS, easing = LinearEasing), label = "base")
    val a by animateColorAsState(palette.a, tween(FADE_MS, easing = LinearEasing), label = "a")
    val b by animateColorAsState(palette.b, tween(FADE_MS, easing = LinearEasing), label = "b")
    val c by animateColorAsState(palette.c, tween(FADE_MS, easing = LinearEasing), label = "c")
    val intensity by animateFloatAsState(
        palette.intensity,
        tween(FADE_MS, easing = LinearEasing),
        label = "intensity"
    )
    // Order matches blobs, since accents[i] is read with the blob index; blobs must not outgrow
    // these three entries.
    val accents = listOf(a, b, c)

    Canvas(modifier.fillMaxSize()) {
        // The base is drawn first so the glows, blended with Plus, brighten it rather than replace
        // it.
        drawRect(base)

        val w = size.width
        val h = size.height
        // The larger side sizes the radius, so glows cover the screen in either orientation.
        val m = maxOf(w, h)
        // With intensity 1 the glow alpha is 0.16; any intensity of 6.25 or more clamps to full
        // alpha.
        val alpha = (intensity * 0.16f).coerceIn(0f, 1f)

        blobs.forEachIndexed { i, blob ->
            val p = phases[i].value + blob.phase
            // For the first blob, cx swings between 0.08·w and 0.76·w around its 0.42 center.
            val cx = (blob.ox + blob.ax * cos(p)) * w
            // Because freqY is not 1, the vertical motion runs at a different rate than the
            // horizontal one.
            val cy = (blob.oy + blob.ay * sin(p * blob.freqY)) * h
            // El radio respira, atado a la misma fase: nunca se esconde.
            val r = m * 0.62f * (0.82f + 0.18f * sin(p * 1.7f))

            // Glow: gradiente radial que se desvanece al borde; se suma sobre el fondo.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(accents[i].copy(alpha = alpha), Color.Transparent),
                    center = Offset(cx, cy),
                    radius = r
                ),
                radius = r,
                center = Offset(cx, cy),
                blendMode = BlendMode.Plus
            )
        }
    }
}
