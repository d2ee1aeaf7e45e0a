// Stand-in for the Open-Meteo forecast API (GET /v1/forecast), for runs and tests on this machine,
// which can't reach the real one. It serves 127.0.0.1 and computes every answer from the request:
// the place's offset from its longitude, the local hours and days from now, and each requested
// variable from latitude, longitude and the hour or day.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

object OpenMeteoStub {
    val requests = AtomicInteger()
    @Volatile var lastQuery: Map<String, String> = emptyMap()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/forecast") { ex ->
            requests.incrementAndGet()
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
            lastQuery = q
            val body = runCatching { forecast(q).toString() }.getOrNull()
            val bytes = (body ?: "{\"error\":true,\"reason\":\"bad query\"}").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(if (body != null) 200 else 400, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url = "http://127.0.0.1:${server.address.port}/v1/forecast"

    private fun forecast(q: Map<String, String>): JSONObject {
        val lat = q.getValue("latitude").toDouble()
        val lon = q.getValue("longitude").toDouble()
        val days = q["forecast_days"]?.toInt() ?: 7
        // The offset here comes from longitude in whole hours, and any timezone parameter is
        // ignored. The public Open-Meteo API uses the time zone asked for, and GMT (offset 0) when
        // none is given.
        val offset = (lon / 15).roundToInt() * 3600
        val now = LocalDateTime.now(ZoneOffset.ofTotalSeconds(offset)).truncatedTo(ChronoUnit.MINUTES)
        val today = now.toLocalDate()
        val out = JSONObject().put("latitude", lat).put("longitude", lon).put("utc_offset_seconds", offset)
        q["current"]?.let { vars ->
            out.put("current", JSONObject().put("time", now.toString()).also { c ->
                vars.split(',').forEach { v -> hourly(v, lat, lon, now)?.let { c.put(v, it) } }
            })
        }
        q["hourly"]?.let { vars ->
            val hours = (0 until days * 24).map { today.atStartOfDay().plusHours(it.toLong()) }
            out.put("hourly", series(hours.map { it.toString() }, vars) { v, i -> hourly(v, lat, lon, hours[i]) })
        }
        q["daily"]?.let { vars ->
            val dates = (0 until days).map { today.plusDays(it.toLong()) }
            out.put("daily", series(dates.map { it.toString() }, vars) { v, i -> daily(v, lat, lon, dates[i]) })
        }
        return out
    }

    private fun series(times: List<String>, vars: String, value: (String, Int) -> Any?) =
        JSONObject().put("time", JSONArray(times)).also { o ->
            vars.split(',').forEach { v ->
                if (value(v, 0) != null) o.put(v, JSONArray(times.indices.map { value(v, it) }))
            }
        }

    // WMO codes that Open-Meteo reports, chosen by place and day.
    private val CODES = intArrayOf(0, 1, 2, 3, 45, 51, 61, 63, 71, 80, 95)

    private fun code(lat: Double, lon: Double, day: LocalDate): Int =
        CODES[Math.floorMod((lat * 7).roundToInt() + (lon * 3).roundToInt() + day.dayOfYear * 5, CODES.size)]

    // Warmer near the equator, coolest at 4:00 and warmest at 16:00.
    private fun temperature(lat: Double, t: LocalDateTime): Double =
        round1(28 - 0.45 * abs(lat) - 5 * cos(2 * PI * (t.hour + t.minute / 60.0 - 4) / 24) + sin(t.dayOfYear.toDouble()))

    private fun hourly(v: String, lat: Double, lon: Double, t: LocalDateTime): Any? {
        val code = code(lat, lon, t.toLocalDate())
        val wind = round1(5 + abs(sin(lat + lon + t.hour / 3.0)) * 25)
        return when (v) {
            "temperature_2m" -> temperature(lat, t)
            "apparent_temperature" -> round1(temperature(lat, t) - wind / 10)
            "relative_humidity_2m" -> (55 + 35 * sin(lon + t.hour / 4.0)).roundToInt()
            "weather_code" -> code
            "is_day" -> if (t.hour in 7..19) 1 else 0
            "wind_speed_10m" -> wind
            "precipitation" -> if (code >= 51) round1(0.2 + (t.hour % 5) * 0.4) else 0.0
            "precipitation_probability" -> if (code >= 51) 40 + (t.hour * 7) % 60 else (t.hour * 3) % 15
            else -> null
        }
    }

    private fun daily(v: String, lat: Double, lon: Double, d: LocalDate): Any? = when (v) {
        "weather_code" -> code(lat, lon, d)
        "temperature_2m_max" -> temperature(lat, d.atTime(16, 0))
        "temperature_2m_min" -> temperature(lat, d.atTime(4, 0))
        else -> null
    }

    private fun round1(x: Double) = (x * 10).roundToInt() / 10.0
}
