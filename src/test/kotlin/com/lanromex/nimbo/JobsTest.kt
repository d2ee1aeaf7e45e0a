/*
 * Each test starts MainActivity through Device, steers the forecast address with the
 * nimbo.forecast.url property, and checks the screen through its semantics texts, spinners and
 * taps. Device.reset runs before each test and clears the property and the cached forecast.
 * Device.close runs after each test and closes the activities, so no test sees another's cache or
 * address. Three kinds of forecast address are used: the local stub, which answers and counts
 * requests; a silent server, which keeps a fetch under way; and a loopback port that the tests
 * treat as unreachable.
 */
package com.lanromex.nimbo

import android.Manifest
import android.graphics.drawable.AdaptiveIconDrawable
import com.lanromex.nimbo.data.describir
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OpenMeteoStub

/** One test a job of JOBS.md, through MainActivity as Android starts it. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * This is port 1 on loopback; the tests expect fetches there to fail, giving the retry screen
     * or a kept cache.
     */
    private val unreachable = "http://127.0.0.1:1/v1/forecast"

    @Before
    fun reset() = Device.reset()

    @After
    fun close() = Device.close()

    /** A server that takes the connection and never answers, so a fetch stays under way. */
    private fun silentServer() = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).also {
        System.setProperty("nimbo.forecast.url", "http://127.0.0.1:${it.localPort}/v1/forecast")
    }

    @Test
    fun startShowsNimboAppWithTheManifestsThemeLabelAndIcon() {
        val app = Device.app
        assertEquals("nimbo", app.applicationInfo.loadLabel(app.packageManager).toString())
        assertEquals(R.style.Theme_Nimbo, app.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        assertTrue(app.getDrawable(R.mipmap.ic_launcher) is AdaptiveIconDrawable)
        silentServer().use {
            Device.prepare(granted = true)
            val screen = Device.open().settle(1)
            // While the first fetch waits on the silent server, the screen is one spinner and no
            // text at all.
            assertEquals(1, screen.spinners())
            assertEquals(emptyList<String>(), screen.texts())
        }
    }

    @Test
    fun permissionIsAskedAgainFromTheDeniedScreenAndGrantedFetches() {
        Device.prepare(granted = false)
        val screen = Device.open().settle(1)
        val first = shadowOf(screen.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), first.requestedPermissions.toList())
        screen.answerPermission(false)
        screen.settle { has("permitir") }
        assertTrue(screen.has("nimbo necesita tu ubicación aproximada"))
        screen.tap("permitir")
        screen.settle(1)
        // A new request object shows that tapping permitir asked again rather than reusing the
        // first answer.
        assertNotSame(first, shadowOf(screen.activity).lastRequestedPermission)
        screen.answerPermission(true)
        assertTrue(screen.settle { has("ahora") }.has("Madrid"))
    }

    @Test
    fun forecastShowsPlaceCurrentHoursAndWeekFromOneRequest() {
        Device.prepare(granted = true, lat = 40.42, lon = -3.70, place = "Madrid")
        val before = OpenMeteoStub.requests.get()
        val t = Device.open().settle { has("ahora") }.texts()
        assertEquals(before + 1, OpenMeteoStub.requests.get())
        assertEquals("40.42", OpenMeteoStub.lastQuery["latitude"])
        assertEquals(listOf("Madrid", "actualizado hace un momento · toca para refrescar"), t.take(2))
        assertTrue(t[2], Regex("-?\\d+°").matches(t[2]))
        // The condition text must be one of describir's words for codes 0 to 99, with the
        // unknown-code dash removed.
        assertTrue(t[3], t[3] in (0..99).map(::describir) - "—")
        assertEquals(listOf("sensación", "viento", "humedad"), listOf(t[4], t[6], t[8]))
        // Cada hora: etiqueta, temperatura y probabilidad de lluvia (en blanco bajo 10 %).
        val hours = t.subList(t.indexOf("por horas") + 1, t.indexOf("7 días")).chunked(3)
        assertEquals(24, hours.size)
        // UTC works as local time here, because the stub takes the offset from longitude and
        // round(-3.70 / 15) = 0 hours.
        val hour = LocalDateTime.now(ZoneOffset.UTC).hour
        assertEquals(listOf("ahora", "${(hour + 1) % 24}"), hours.take(2).map { it[0] })
        assertTrue(hours.all { it[2] == " " || it[2].removeSuffix("%").toInt() >= 10 })
        val week = t.drop(t.indexOf("7 días") + 1).chunked(3).map { it[0] }
        val dias = listOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
        val today = LocalDate.now(ZoneOffset.UTC)
        assertEquals(listOf("hoy") + (1..6L).map { dias[today.plusDays(it).dayOfWeek.value - 1] }, week)
    }

    @Test
    fun cacheShowsAtOnceOfflineAndAFailedRefreshKeepsIt() {
        Device.prepare(granted = true, place = "Madrid")
        Device.open().settle { has("ahora") }
        System.setProperty("nimbo.forecast.url", unreachable)
        GeocoderAnswer.place = "Otra"
        // The second open reaches an unreachable address and a Geocoder answering Otra, yet it
        // must still show the cached Madrid.
        val screen = Device.open().settle { has("Madrid") }
        assertTrue(screen.has("actualizado hace"))
        screen.settle(2)
        assertTrue(screen.has("Madrid") && screen.has("ahora"))
        assertFalse(screen.has("reintentar"))
    }

    @Test
    fun refreshFromTheHeaderRunsOnceAtATimeWithASmallSpinner() {
        Device.prepare(granted = true)
        val screen = Device.open().settle { has("ahora") }
        val before = OpenMeteoStub.requests.get()
        screen.tap("Madrid")
        // Two taps in a row must lead to only one request to the stub.
        screen.tap("Madrid")
        screen.settle(2)
        assertEquals(before + 1, OpenMeteoStub.requests.get())
        silentServer().use {
            screen.tap("toca para refrescar")
            screen.settle(1)
            assertEquals(1, screen.spinners())
            assertTrue(screen.has("Madrid"))
        }
    }

    @Test
    fun errorWithNothingCachedOffersRetryThatFetches() {
        // The address is set before prepare, which only sets the stub's address when none is set
        // yet.
        System.setProperty("nimbo.forecast.url", unreachable)
        Device.prepare(granted = true)
        val screen = Device.open().settle { has("reintentar") }
        assertTrue(screen.has("no pude alcanzar el cielo — revisa tu conexión"))
        System.setProperty("nimbo.forecast.url", OpenMeteoStub.url)
        screen.tap("reintentar")
        assertTrue(screen.settle { has("ahora") }.has("Madrid"))
    }
}
