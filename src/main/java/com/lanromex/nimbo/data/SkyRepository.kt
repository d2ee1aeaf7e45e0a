package com.lanromex.nimbo.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Orquesta el pronóstico completo.
 *
 * Flujo simple y predecible:
 *  1. Si hay permiso, toma la última ubicación conocida más reciente entre los providers
 *     de red, GPS y pasivo.
 *  2. Sin permiso o sin ubicación conocida no hay pronóstico (null).
 *  3. Reverse-geocode mejor esfuerzo → nombre legible de tu zona.
 *  4. Pronóstico actual, por horas y a varios días en una sola llamada a Open-Meteo.
 *  5. Json + nombre cacheados.
 */
class SkyRepository(context: Context) {

    private val app = context.applicationContext
    private val cache = Cache(app)

    /**
     * Only coarse permission is checked; it is enough for lastLocation to proceed.
     */
    fun hasLocation(): Boolean =
        ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Pronóstico cacheado inmediato (sin red), o null si nunca se actualizó. */
    suspend fun cached(): Forecast? =
        cache.read()?.let { parse(it.json, it.place, it.updatedMs) }

    /** Red + ubicación: obtiene el pronóstico fresco y lo cachea. Null si no hay datos. */
    suspend fun fetch(): Forecast? = withContext(Dispatchers.IO) {
        val loc = lastLocation() ?: return@withContext null

        // This never fails: any geocoder error or empty result falls back to "tu zona".
        val place = reverseGeocode(loc.latitude, loc.longitude)
        val json = httpGet(buildUrl(loc.latitude, loc.longitude)) ?: return@withContext null
        val updatedMs = System.currentTimeMillis()
        // Parse before caching so an unreadable body never replaces the last good snapshot.
        val forecast = parse(json, place, updatedMs) ?: return@withContext null

        cache.write(json, place, updatedMs)
        forecast
    }

    // La ubicación conocida más reciente de los providers habilitados.
    private fun lastLocation(): Location? {
        if (!hasLocation()) return null
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Each provider is queried separately so one disabled or throwing provider doesn't hide
        // the others; the newest fix by time wins.
        return listOf(
                LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER,
                LocationManager.PASSIVE_PROVIDER,
            )
            .mapNotNull { p ->
                runCatching { if (lm.isProviderEnabled(p)) lm.getLastKnownLocation(p) else null }
                    .getOrNull()
            }
            .maxByOrNull { it.time }
    }

    @Suppress("DEPRECATION") // getFromLocation es sincrónico; en IO es perfectamente apto.
    private fun reverseGeocode(lat: Double, lon: Double): String =
        runCatching {
                val a = Geocoder(app, Locale("es")).getFromLocation(lat, lon, 1)?.firstOrNull()
                // Falls back from the most specific to the least specific place name.
                a?.locality ?: a?.subAdminArea ?: a?.adminArea ?: a?.countryName
            }
            .getOrNull() ?: "tu zona"

    private fun buildUrl(lat: Double, lon: Double): String =
        System.getProperty("nimbo.forecast.url", "https://api.open-meteo.com/v1/forecast") +
            "?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,apparent_temperature,relative_humidity_2m," +
            "weather_code,is_day,wind_speed_10m,precipitation" +
            "&hourly=temperature_2m,weather_code,precipitation_probability" +
            "&daily=weather_code,temperature_2m_max,temperature_2m_min" +
            "&timezone=auto&forecast_days=7"

    private fun httpGet(url: String): String? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Connect and read each get 8 s, so a slow server can take about 16 s.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        try {
            // A non-200 status yields null; the finally block still disconnects.
            if (conn.responseCode != 200) return@runCatching null
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Siempre liberar la conexión, también si la lectura del cuerpo falla.
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * Any missing required key or bad index turns the whole forecast into null instead of a
     * partial one.
     */
    private fun parse(json: String, place: String, updatedMs: Long): Forecast? = runCatching {
        val o = JSONObject(json)
        val utcOffset = o.optInt("utc_offset_seconds", 0)  // offset del lugar → hora local

        val c = o.getJSONObject("current")
        val current = Current(
            code = c.getInt("weather_code"),
            temperatureC = c.getDouble("temperature_2m").toFloat(),
            apparentC = c.optDouble("apparent_temperature", c.getDouble("temperature_2m")).toFloat(),
            isDay = c.optInt("is_day", 1) == 1,
            humidity = c.optInt("relative_humidity_2m", 0),
            windKmh = c.optDouble("wind_speed_10m", 0.0).toFloat(),
            precipMm = c.optDouble("precipitation", 0.0).toFloat(),
        )

        // ── Por horas: desde la hora del dato actual, truncada a la hora en punto ──
        val nowTrunc = c.getString("time").substring(0, 13) + ":00"
        val h = o.getJSONObject("hourly")
        val hTimes = h.getJSONArray("time")
        val hTemp = h.getJSONArray("temperature_2m")
        val hCode = h.getJSONArray("weather_code")
        val hRain = h.optJSONArray("precipitation_probability")
        var start = 0
        // ISO local timestamps compare correctly as strings, so this skips hours before the
        // current one; a current time of 14:30 starts at 14:00. If none remain, the hourly list is
        // empty.
        while (start < hTimes.length() && hTimes.getString(start) < nowTrunc) start++
        val hourly =
            (start until hTimes.length())
                .take(24)
                .map { i ->
                    val hh = hTimes.getString(i).substring(11, 13).toInt()
                    // The first kept slot is labelled "ahora"; the rest show just the hour, e.g.
                    // "9".
                    HourSlot(
                        label = if (i == start) "ahora" else hh.toString(),
                        temperatureC = hTemp.getDouble(i).toFloat(),
                        code = hCode.getInt(i),
                        precipProb = hRain?.optInt(i, 0) ?: 0,
                    )
                }

        // ── Por días ──
        val d = o.getJSONObject("daily")
        val dTimes = d.getJSONArray("time")
        val dCode = d.getJSONArray("weather_code")
        val dMax = d.getJSONArray("temperature_2m_max")
        val dMin = d.getJSONArray("temperature_2m_min")
        // Index 0 is always labelled "hoy", whatever its date.
        val daily =
            (0 until dTimes.length()).map { i ->
                DaySlot(
                    label = if (i == 0) "hoy" else weekdayEs(dTimes.getString(i)),
                    code = dCode.getInt(i),
                    minC = dMin.getDouble(i).toFloat(),
                    maxC = dMax.getDouble(i).toFloat(),
                )
            }

        Forecast(place, utcOffset, current, hourly, daily, updatedMs)
    }.getOrNull()

    // Nombre de día corto en español a partir de una fecha ISO (yyyy-MM-dd).
    private fun weekdayEs(date: String): String =
        DIAS[LocalDate.parse(date).dayOfWeek.value - 1]

    private companion object {
        /**
         * Indexed by dayOfWeek.value - 1: Monday (1) is "lun", Sunday (7) is "dom".
         */
        private val DIAS = arrayOf("lun", "mar", "mié", "jue", "vie", "sáb", "dom")
    }
}
