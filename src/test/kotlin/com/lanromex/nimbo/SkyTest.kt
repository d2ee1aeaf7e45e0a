/*
 * Checks the palette and the code mappings by direct calls, then draws WeatherGlyph in a bare
 * ComponentActivity with native graphics and compares pixels. skyPaletteFor takes an hour and an
 * optional Weather and returns a palette whose colour a and intensity the tests inspect.
 */
package com.lanromex.nimbo

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.lanromex.nimbo.data.Sky
import com.lanromex.nimbo.data.Weather
import com.lanromex.nimbo.data.describir
import com.lanromex.nimbo.data.skyOf
import com.lanromex.nimbo.ui.DefaultSky
import com.lanromex.nimbo.ui.WeatherGlyph
import com.lanromex.nimbo.ui.skyPaletteFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The sky behind the forecast and the glyphs in it. */
@RunWith(RobolectricTestRunner::class)
class SkyTest {
    @Test
    fun skyPaletteFollowsTheHourAndTheWeather() {
        // Noon with no weather gives exactly the default sky.
        assertEquals(DefaultSky, skyPaletteFor(12f, null))
        // 1:00 lies three quarters of the way from the 22:00 anchor to the 2:00 one.
        val (night, late) = skyPaletteFor(22f, null) to skyPaletteFor(2f, null)
        val one = skyPaletteFor(1f, null)
        assertEquals(lerp(night.a, late.a, 0.75f), one.a)
        assertEquals(night.intensity + (late.intensity - night.intensity) * 0.75f, one.intensity, 1e-5f)
        // An hour of -1 gives the same palette as 23, so hours wrap around midnight.
        assertEquals(skyPaletteFor(23f, null), skyPaletteFor(-1f, null))
        // Code 0 by day brightens the default intensity by 8 %.
        assertEquals(DefaultSky.intensity * 1.08f, skyPaletteFor(12f, Weather(0, 20f, true)).intensity, 1e-5f)
        val rain = skyPaletteFor(12f, Weather(61, 12f, true))
        // Code 61 pulls colour a 40 % toward this blue and dims the intensity to 70 %.
        assertEquals(lerp(DefaultSky.a, Color(0xFF2A6FB0), 0.4f), rain.a)
        assertEquals(DefaultSky.intensity * 0.7f, rain.intensity, 1e-5f)
    }

    @Test
    fun codesMapToSkiesAndWords() {
        // Codes 4 and -1 have no sky of their own and fall back to CLOUDY; code 4 also has no
        // word, so it gives the dash.
        val skies = mapOf(
            0 to Sky.CLEAR, 1 to Sky.CLEAR, 2 to Sky.CLOUDY, 3 to Sky.OVERCAST, 48 to Sky.FOG, 57 to Sky.RAIN,
            82 to Sky.RAIN, 77 to Sky.SNOW, 86 to Sky.SNOW, 99 to Sky.STORM, 4 to Sky.CLOUDY, -1 to Sky.CLOUDY,
        )
        assertEquals(skies, skies.mapValues { skyOf(it.key) })
        val words = mapOf(0 to "despejado", 56 to "llovizna helada", 65 to "lluvia fuerte", 85 to "chubascos de nieve", 96 to "tormenta con granizo", 4 to "—")
        assertEquals(words, words.mapValues { describir(it.key) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun weatherGlyphDrawsEachSkyDifferently() {
        // This is Compose state, so setting it recomposes the glyph with a new code and day flag.
        var glyph by mutableStateOf(0 to true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { WeatherGlyph(glyph.first, glyph.second, Modifier.size(48.dp)) }
        // Clear by day and by night, cloudy, overcast, fog, rain, snow and storm.
        val drawn = listOf(0 to true, 0 to false, 2 to true, 3 to true, 45 to true, 61 to true, 71 to true, 95 to true).map {
            glyph = it
            // Idling the main looper for 100 ms lets the recomposition and drawing happen before
            // the capture.
            shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100))
            val bitmap = activity.window.decorView.drawn()
            IntArray(bitmap.width * bitmap.height).also { px -> bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.toList()
        }
        // All eight pixel lists must differ, so no two skies draw alike.
        assertEquals(8, drawn.toSet().size)
    }
}
