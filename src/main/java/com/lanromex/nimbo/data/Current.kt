/*
 * Current conditions: weather code plus temperatures, humidity, wind and precipitation.
 */
package com.lanromex.nimbo.data

data class Current(
    val code: Int,
    val temperatureC: Float,
    val apparentC: Float,
    val isDay: Boolean,
    val humidity: Int,
    val windKmh: Float,
    val precipMm: Float,
)
