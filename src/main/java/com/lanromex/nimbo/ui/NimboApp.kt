/*
 * Draws the weather screen and decides what it shows. A permission launcher sends its result to
 * the model, and an effect on entry may start that request. The current forecast's local hour and
 * conditions pick a sky palette, which is drawn under a dark veil. A `when` then shows the
 * forecast, a permission prompt, an error prompt or a spinner. The forecast view stacks a header
 * that refreshes when tapped, the current reading, three metrics, an hourly strip and a daily list
 * whose bars are scaled to the week's temperature range.
 */
package com.lanromex.nimbo.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanromex.nimbo.NimboViewModel
import com.lanromex.nimbo.Status
import com.lanromex.nimbo.data.DaySlot
import com.lanromex.nimbo.data.Forecast
import com.lanromex.nimbo.data.HourSlot
import com.lanromex.nimbo.data.Weather
import com.lanromex.nimbo.data.describir
import com.lanromex.nimbo.data.localHourFrom
import com.lanromex.nimbo.ui.theme.MuyTenue
import com.lanromex.nimbo.ui.theme.NeonCian
import com.lanromex.nimbo.ui.theme.NeonVerde
import com.lanromex.nimbo.ui.theme.Tenue
import com.lanromex.nimbo.ui.theme.Vacio
import kotlin.math.roundToInt

@Composable
fun NimboApp(model: NimboViewModel = viewModel()) {
    // The launcher is registered during composition so the effect and the prompt button can both
    // launch it; the granted flag goes straight to model.onPermission.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> model.onPermission(granted) }

    // Pide permiso al entrar.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recomposition does not re-run it; the request only fires when the
        // model reports that asking is needed.
        if (model.shouldAskPermission()) {
            launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
    }

    val forecast = model.forecast
    // Without a forecast the palette falls back to DefaultSky; with one, the hour comes from the
    // forecast's UTC offset, not the device's zone.
    val palette = forecast?.let {
        skyPaletteFor(localHourFrom(it.utcOffsetSeconds), Weather(it.current.code, it.current.temperatureC, it.current.isDay))
    } ?: DefaultSky

    Box(modifier = Modifier.fillMaxSize().background(Vacio)) {
        // La escena sigue al cielo real; sobre ella, una velo oscuro asegura el texto.
        DynamicBackground(palette = palette)
        // The veil is 12% black at the top, clear in the middle and 45% black at the bottom,
        // painted above the scene and below all content.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.12f), Color.Transparent, Color.Black.copy(alpha = 0.45f)),
                ),
            ),
        )

        // Branch order matters: any forecast wins, so existing data stays on screen even when
        // status is Error or NeedsPermission; every other status falls to the spinner.
        when {
            forecast != null -> ForecastContent(forecast, onRefresh = { model.refresh() })
            model.status == Status.NeedsPermission -> Centro(
                "nimbo necesita tu ubicación aproximada para leer el cielo de tu zona",
                action = "permitir",
                onTap = { launcher.launch(Manifest.permission.ACCESS_COARSE_LOCATION) },
            )
            model.status == Status.Error -> Centro(
                "no pude alcanzar el cielo — revisa tu conexión",
                action = "reintentar",
                onTap = { model.refresh() },
            )
            else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Centered spinner for the first load, when there is no data yet.
                CircularProgressIndicator(color = NeonCian, strokeWidth = 2.dp)
            }
        }

        // While data is shown, a refresh gets only this small top spinner below the status bar
        // instead of hiding the content.
        if (model.refreshing && forecast != null) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.TopCenter)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(top = 10.dp).size(18.dp),
                color = NeonCian, strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
private fun ForecastContent(forecast: Forecast, onRefresh: () -> Unit) {
    // The scroll state is remembered, so the scroll position survives recomposition; system bar
    // insets keep the text clear of the bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .windowInsetsPadding(WindowInsets.systemBars)
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(28.dp))

        // Encabezado: lugar + actualizado, todo tappable para refrescar.
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onRefresh),
        ) {
            Text(forecast.place, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
            // The age text is computed only when this recomposes; it does not tick on its own
            // between updates.
            Text(
                "actualizado ${hace(forecast.updatedEpochMs)} · toca para refrescar",
                fontSize = 12.sp, color = MuyTenue,
            )
        }

        Spacer(Modifier.height(24.dp))

        // Actual — número enorme en blanco + glifo que cambia con el clima.
        Row(verticalAlignment = Alignment.CenterVertically) {
            WeatherGlyph(forecast.current.code, forecast.current.isDay, Modifier.size(76.dp), Color.White)
            Spacer(Modifier.width(16.dp))
            // roundToInt sends ties toward positive infinity, so 21.5 shows 22 and -2.5 shows -2.
            Text("${forecast.current.temperatureC.roundToInt()}°", fontSize = 84.sp, fontWeight = FontWeight.Light, color = Color.White)
        }
        Text(describir(forecast.current.code), fontSize = 20.sp, color = Tenue)

        Spacer(Modifier.height(18.dp))
        // The three metrics share one row with 28dp gaps and no wrapping, so long values widen the
        // row.
        Row(horizontalArrangement = Arrangement.spacedBy(28.dp), modifier = Modifier.fillMaxWidth()) {
            Metric("sensación", "${forecast.current.apparentC.roundToInt()}°")
            Metric("viento", "${forecast.current.windKmh.roundToInt()} km/h")
            Metric("humedad", "${forecast.current.humidity}%")
        }

        Spacer(Modifier.height(26.dp))

        // Both sections use the same translucent card; only the inner list differs.
        Bloque("por horas") { HourlyStrip(forecast.hourly) }
        Spacer(Modifier.height(22.dp))
        Bloque("7 días") { DailyList(forecast.daily) }

        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun Metric(label: String, value: String) {
    Column {
        Text(label, fontSize = 11.sp, color = MuyTenue, letterSpacing = 2.sp)
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Color.White)
    }
}

@Composable
private fun Bloque(title: String, content: @Composable () -> Unit) {
    // A 6% white surface lets the dynamic background show through the card.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.White.copy(alpha = 0.06f),
    ) {
        Column(Modifier.fillMaxWidth().padding(vertical = 16.dp)) {
            Text(
                title, modifier = Modifier.padding(start = 18.dp, bottom = 12.dp),
                fontSize = 11.sp, color = MuyTenue, letterSpacing = 3.sp,
            )
            content()
        }
    }
}

// ---------- Por horas ----------

@Composable
private fun HourlyStrip(hourly: List<HourSlot>) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each hour gets a fixed 46dp column and the strip scrolls sideways; glyphs are always
        // drawn in their day form.
        hourly.forEach { slot ->
            Column(modifier = Modifier.width(46.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(slot.label, fontSize = 12.sp, color = Tenue, maxLines = 1)
                Spacer(Modifier.height(8.dp))
                WeatherGlyph(slot.code, true, Modifier.size(26.dp), Color.White)
                Spacer(Modifier.height(8.dp))
                Text("${slot.temperatureC.roundToInt()}°", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.White)
                // Chances under 10% print a single space, so every column keeps the same height
                // and the rows stay aligned.
                Text(if (slot.precipProb >= 10) "${slot.precipProb}%" else " ", fontSize = 10.sp, color = NeonCian)
            }
        }
    }
}

// ---------- Siete días: rango dentro de la semana ----------

@Composable
private fun DailyList(daily: List<DaySlot>) {
    // An empty list draws nothing; this also keeps minOf and maxOf from throwing on empty input.
    if (daily.isEmpty()) return
    val weekMin = daily.minOf { it.minC }
    val weekMax = daily.maxOf { it.maxC }
    // A floor of 1 degree prevents division by zero; for example, if every day is 10° to 10°, span
    // is 1 and every bar starts and ends at 0.
    val span = (weekMax - weekMin).coerceAtLeast(1f)

    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp)) {
        daily.forEach { day ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(day.label, modifier = Modifier.width(40.dp), fontSize = 15.sp, color = Tenue)
                WeatherGlyph(day.code, true, Modifier.size(22.dp), Color.White)
                Spacer(Modifier.width(14.dp))
                Text("${day.minC.roundToInt()}°", modifier = Modifier.width(30.dp), fontSize = 14.sp, color = MuyTenue, textAlign = TextAlign.End)
                Spacer(Modifier.width(10.dp))
                // Each end is a fraction of the week's range; with weekMin 8 and weekMax 24 (span
                // 16), a 12°–20° day gives start 0.25 and end 0.75.
                TempBar(
                    start = (day.minC - weekMin) / span,
                    end = (day.maxC - weekMin) / span,
                    min = day.minC, max = day.maxC,
                    modifier = Modifier.weight(1f).height(6.dp),
                )
                Spacer(Modifier.width(10.dp))
                Text("${day.maxC.roundToInt()}°", modifier = Modifier.width(30.dp), fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.White)
            }
        }
    }
}

@Composable
private fun TempBar(start: Float, end: Float, min: Float, max: Float, modifier: Modifier) {
    Canvas(modifier) {
        // The canvas height sets the stroke width, and the round caps make the ends semicircles;
        // the pale track covers the full width.
        val h = size.height
        // Pista tenue de toda la semana.
        drawLine(
            color = Color.White.copy(alpha = 0.12f),
            start = Offset(0f, h / 2),
            end = Offset(size.width, h / 2),
            strokeWidth = h, cap = StrokeCap.Round,
        )
        // Rango del día coloreado por su temperatura.
        val x0 = size.width * start.coerceIn(0f, 1f)
        // The day segment is at least h long, so a day with equal min and max still shows a
        // visible pill.
        val x1 = (size.width * end.coerceIn(0f, 1f)).coerceAtLeast(x0 + h)
        drawLine(
            brush = Brush.horizontalGradient(listOf(colorForTemp(min), colorForTemp(max)), startX = x0, endX = x1),
            start = Offset(x0, h / 2), end = Offset(x1, h / 2),
            strokeWidth = h, cap = StrokeCap.Round,
        )
    }
}

@Composable
private fun Centro(message: String, action: String, onTap: () -> Unit) {
    // Used for the permission and error states: a centered message above one pill-shaped action.
    Box(Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(message, fontSize = 17.sp, color = Tenue, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            // clip comes before clickable so the touch ripple follows the pill;
            // RoundedCornerShape(50) means 50 percent, giving fully round ends.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onTap),
                shape = RoundedCornerShape(50),
                color = NeonCian,
            ) {
                Text(
                    action, modifier = Modifier.padding(horizontal = 22.dp, vertical = 11.dp),
                    fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Vacio,
                )
            }
        }
    }
}

/** Frío azul → templado neón → cálido. */
private fun colorForTemp(c: Float): Color {
    // Maps -5°C to 0 and 35°C to 1, clamped; for example, 15°C gives 0.5 (exactly mild) and 5°C
    // gives 0.25 (halfway from cold to mild).
    val t = ((c + 5f) / 40f).coerceIn(0f, 1f)
    val cold = Color(0xFF3AA0FF); val mild = NeonVerde; val warm = Color(0xFFFF6B3A)
    // Two linear segments joined at t = 0.5: cold to mild, then mild to warm, each stretched over
    // its half.
    return if (t < 0.5f) androidx.compose.ui.graphics.lerp(cold, mild, t * 2f)
    else androidx.compose.ui.graphics.lerp(mild, warm, (t - 0.5f) * 2f)
}

private fun hace(epochMs: Long): String {
    // A zero or negative timestamp is treated as fresh rather than as decades old.
    if (epochMs <= 0L) return "hace un momento"
    // Integer seconds, truncated; a timestamp in the future gives a negative value and falls into
    // "hace un momento".
    val s = (System.currentTimeMillis() - epochMs) / 1000
    return when {
        s < 60 -> "hace un momento"
        // Integer division floors each unit; for example, 150 s shows "2 min" and 5400 s shows "1
        // h".
        s < 3600 -> "hace ${s / 60} min"
        s < 86400 -> "hace ${s / 3600} h"
        else -> "hace ${s / 86400} d"
    }
}
