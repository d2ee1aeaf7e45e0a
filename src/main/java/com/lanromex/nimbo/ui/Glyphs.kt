/*
 * Draws a weather icon on a Compose Canvas: WeatherGlyph turns the code into a Sky with skyOf, and
 * drawGlyph picks one composition per Sky, built from the local cloud and sun helpers. Every
 * position and size is a fraction of the canvas's shorter side, measured from the canvas centre,
 * so the icon keeps its proportions on a non-square canvas. The colour argument is reused at
 * several alphas, but the storm bolt is always NeonRosa. Shapes are painted in call order, so
 * later shapes cover earlier ones.
 */
package com.lanromex.nimbo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.lanromex.nimbo.data.Sky
import com.lanromex.nimbo.data.skyOf
import com.lanromex.nimbo.ui.theme.NeonRosa
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Glifos meteorológicos geométricos dibujados con Canvas. El color llega por
 * parámetro y el grosor de trazo es un 7 % del lado menor del lienzo.
 */
@Composable
fun WeatherGlyph(
    code: Int,
    isDay: Boolean,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
) {
    Canvas(modifier = modifier) { drawGlyph(skyOf(code), isDay, color) }
}

private fun DrawScope.drawGlyph(sky: Sky, isDay: Boolean, color: Color) {
    // On a 200×100 canvas, side is 100 and the centre is (100, 50), so the icon is sized to fit
    // the height.
    val side = minOf(size.width, size.height)
    val cx = size.width / 2f
    val cy = size.height / 2f
    val stroke = side * 0.07f
    val c95 = color.copy(alpha = 0.95f)

    // The helper's cx and cy parameters shadow the outer centre, so each cloud is placed by its
    // caller. The body is a rounded rectangle and three overlapping circles form the bumps. With
    // width 66, unit is about 17.8 and the body is about 24 tall.
    fun cloud(cx: Float, cy: Float, width: Float, alpha: Float) {
        val col = color.copy(alpha = alpha)
        val unit = width * 0.27f
        drawRoundRect(
            col,
            topLeft = Offset(cx - width / 2f, cy - unit * 0.35f),
            size = Size(width, unit * 1.35f),
            cornerRadius = CornerRadius(unit),
        )
        drawCircle(col, unit * 0.92f, Offset(cx - width * 0.22f, cy))
        drawCircle(col, unit * 1.18f, Offset(cx + width * 0.02f, cy - unit * 0.40f))
        drawCircle(col, unit * 0.86f, Offset(cx + width * 0.28f, cy + unit * 0.02f))
    }
    fun sun(cx: Float, cy: Float, radius: Float) {
        drawCircle(c95, radius, Offset(cx, cy))
        // Rays appear only by day: eight of them, 45° apart, running from 1.45 to 1.95 times the
        // radius. With radius 20 they span 29 to 39, leaving a gap around the disc.
        if (isDay) {
            for (i in 0 until 8) {
                val a = (i * (PI / 4)).toFloat()
                drawLine(
                    c95,
                    Offset(cx + cos(a) * radius * 1.45f, cy + sin(a) * radius * 1.45f),
                    Offset(cx + cos(a) * radius * 1.95f, cy + sin(a) * radius * 1.95f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }

    when (sky) {
        Sky.CLEAR -> {
            sun(cx, cy, side * 0.20f)
            // De noche: disco sin rayos y dos puntos de acento.
            if (!isDay) {
                drawCircle(c95, side * 0.030f, Offset(cx + side * 0.30f, cy - side * 0.26f))
                drawCircle(c95, side * 0.022f, Offset(cx - side * 0.28f, cy + side * 0.24f))
            }
        }
        Sky.CLOUDY -> {
            // The sun is drawn first so the opaque cloud, shifted down and right, covers part of
            // it.
            sun(cx - side * 0.16f, cy - side * 0.16f, side * 0.15f)
            cloud(cx + side * 0.06f, cy + side * 0.08f, side * 0.66f, 1f)
        }
        Sky.OVERCAST -> {
            // The faded back cloud must come first so the opaque front cloud overlaps it.
            cloud(cx - side * 0.10f, cy - side * 0.06f, side * 0.56f, 0.55f)
            cloud(cx + side * 0.06f, cy + side * 0.10f, side * 0.66f, 1f)
        }
        Sky.FOG -> {
            cloud(cx, cy - side * 0.12f, side * 0.66f, 0.85f)
            for (i in 0 until 3) {
                // The three lines sit at 0.16, 0.28 and 0.40 of side below the centre.
                val y = cy + side * (0.16f + i * 0.12f)
                drawLine(
                    color.copy(alpha = 0.7f),
                    Offset(cx - side * 0.26f, y),
                    Offset(cx + side * 0.26f, y),
                    strokeWidth = stroke * 0.8f,
                    cap = StrokeCap.Round,
                )
            }
        }
        Sky.RAIN -> {
            cloud(cx, cy - side * 0.14f, side * 0.66f, 1f)
            for (i in 0 until 3) {
                // i - 1 gives -1, 0 and 1, so the drops sit at -0.18, 0 and +0.18 of side. Each
                // drop slants 0.06 of side to the left.
                val x = cx + side * ((i - 1) * 0.18f)
                drawLine(
                    color.copy(alpha = 0.85f),
                    Offset(x, cy + side * 0.16f),
                    Offset(x - side * 0.06f, cy + side * 0.34f),
                    strokeWidth = stroke * 0.8f,
                    cap = StrokeCap.Round,
                )
            }
        }
        Sky.SNOW -> {
            cloud(cx, cy - side * 0.14f, side * 0.66f, 1f)
            for (i in 0 until 3) {
                drawCircle(
                    color.copy(alpha = 0.85f),
                    side * 0.035f,
                    Offset(cx + side * ((i - 1) * 0.18f), cy + side * 0.26f),
                )
            }
        }
        Sky.STORM -> {
            cloud(cx, cy - side * 0.16f, side * 0.66f, 1f)
            // Rayo relleno en NeonRosa.
            val bolt = Path().apply {
                // These six vertices form a zigzag polygon that close() seals, so drawPath can
                // fill it.
                moveTo(cx + side * 0.04f, cy + side * 0.04f)
                lineTo(cx - side * 0.12f, cy + side * 0.22f)
                lineTo(cx - side * 0.01f, cy + side * 0.22f)
                lineTo(cx - side * 0.10f, cy + side * 0.42f)
                lineTo(cx + side * 0.17f, cy + side * 0.16f)
                lineTo(cx + side * 0.03f, cy + side * 0.16f)
                close()
            }
            drawPath(bolt, NeonRosa)
        }
    }
}
