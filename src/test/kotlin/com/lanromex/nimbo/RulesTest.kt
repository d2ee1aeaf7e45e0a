/*
 * Drives SkyRepository and Cache directly, without a screen, against either the stub or a local
 * HttpServer whose status and body each test picks through answer. Device.reset clears the address
 * and the cache before each test, and the server is stopped after each. The tests pin down what a
 * failed fetch returns, how cached JSON is cut to hours and days, which location fix is used and
 * how the local hour wraps.
 */
package com.lanromex.nimbo

import android.location.LocationManager
import com.lanromex.nimbo.data.Cache
import com.lanromex.nimbo.data.SkyRepository
import com.lanromex.nimbo.data.localHourFrom
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.OpenMeteoStub

/** The rules the jobs rest on: the repository's fetch, parsing and cache, and the local hour. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * This is a getter, so each use builds a new SkyRepository over the same app.
     */
    private val repo get() = SkyRepository(Device.app)

    @Before
    fun reset() = Device.reset()

    @After
    fun stop() {
        server?.stop(0)
    }

    private var server: HttpServer? = null

    /** Points the forecast address at a server that answers every request with this status and body. */
    private fun answer(status: Int, body: String) {
        // Stops the previous server so at most one is open, then binds a free port.
        server?.stop(0)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        this.server = server
        server.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty("nimbo.forecast.url", "http://127.0.0.1:${server.address.port}/v1/forecast")
    }

    @Test
    fun failedFetchesGiveNoForecastAndKeepTheCache() {
        Device.prepare(granted = true, place = "Madrid")
        // This is a real stub answer for latitude 1 and longitude 2, served unchanged later;
        // round(2 / 15) = 0 keeps its offset at zero.
        val good = URL(OpenMeteoStub.url + "?latitude=1&longitude=2&current=temperature_2m,weather_code" +
            "&hourly=temperature_2m,weather_code&daily=weather_code,temperature_2m_max,temperature_2m_min").readText()
        answer(200, good)
        val kept = runBlocking { repo.fetch() }!!
        GeocoderAnswer.place = "Otra"
        // Each failure below (status 500, no daily block, a body that is not JSON) must give null
        // and leave the cache as the first fetch wrote it, place Madrid included.
        answer(500, good)
        assertNull(runBlocking { repo.fetch() })
        answer(200, JSONObject(good).apply { remove("daily") }.toString())
        assertNull(runBlocking { repo.fetch() })
        answer(200, "<html>")
        assertNull(runBlocking { repo.fetch() })
        assertEquals(kept, runBlocking { repo.cached() })
        answer(200, good)
        // With no last known fix, the fetch gives null even though the server answers.
        shadowOf(Device.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null)
        assertNull(runBlocking { repo.fetch() })
    }

    @Test
    fun hoursStartAtTheCurrentOneAndKeepAtMost24() {
        // These are 48 hourly stamps over two days, with the temperature equal to the index; for
        // example, index 30 gives 2026-03-11T06:00.
        val hours = JSONArray((0 until 48).map { "2026-03-%02dT%02d:00".format(10 + it / 24, it % 24) })
        val json = JSONObject()
            .put("current", JSONObject().put("time", "2026-03-10T14:30").put("weather_code", 3).put("temperature_2m", 9.5))
            .put("hourly", JSONObject().put("time", hours).put("temperature_2m", JSONArray((0 until 48).toList()))
                .put("weather_code", JSONArray(List(48) { 61 })))
            .put("daily", JSONObject().put("time", JSONArray(listOf("2026-03-10", "2026-03-11", "2026-03-15")))
                .put("weather_code", JSONArray(listOf(3, 61, 0))).put("temperature_2m_max", JSONArray(listOf(12, 10, 15)))
                .put("temperature_2m_min", JSONArray(listOf(4, 5, 6))))
        runBlocking { Cache(Device.app).write(json.toString(), "Madrid", 1L) }
        val forecast = runBlocking { repo.cached() }!!
        assertEquals(24, forecast.hourly.size)
        assertEquals(listOf("ahora" to 14f, "15" to 15f), forecast.hourly.take(2).map { it.label to it.temperatureC })
        // The current time of 14:30 starts the list at index 14. Its 24 entries end at index 37,
        // which is hour 13 of the next day.
        assertEquals("13", forecast.hourly.last().label)
        // 2026-03-11 is a Wednesday and 2026-03-15 a Sunday, while the first day is labelled hoy.
        assertEquals(listOf("hoy", "mié", "dom"), forecast.daily.map { it.label })
    }

    @Test
    fun theNewestFixOfTheEnabledProvidersWinsAndANamelessPlaceIsTuZona() {
        Device.prepare(granted = true, lat = 10.0, lon = 1.0, place = null)
        // The GPS fix is newest (a minute ahead), network is now and passive is a minute old; the
        // query latitude 20.0 shows that GPS won.
        Device.fix(LocationManager.GPS_PROVIDER, 20.0, 2.0, System.currentTimeMillis() + 60_000)
        Device.fix(LocationManager.PASSIVE_PROVIDER, 30.0, 3.0, System.currentTimeMillis() - 60_000)
        assertEquals("tu zona", runBlocking { repo.fetch() }?.place)
        assertEquals("20.0", OpenMeteoStub.lastQuery["latitude"])
    }

    @Test
    fun localHourWrapsBeforeMidnight() {
        // For example, at 10:00 UTC utcSeconds is 36000 and the offset is -37800 s, so local time
        // is -1800 s, which wraps to 23.5.
        val utcSeconds = System.currentTimeMillis() / 1000 % 86_400
        // Half an hour before this day's UTC midnight, seen from a place far enough west.
        assertEquals(23.5f, localHourFrom(-(utcSeconds + 1800).toInt()), 0.01f)
    }
}
