package com.lanromex.nimbo.data

/**
 * utcOffsetSeconds is the place's offset, in the form localHourFrom takes.
 */
data class Forecast(
    val place: String,
    val utcOffsetSeconds: Int,
    val current: Current,
    val hourly: List<HourSlot>,
    val daily: List<DaySlot>,
    val updatedEpochMs: Long,
)

/** Current local decimal hour-of-day (e.g. 6.0, 22.5) at the given UTC offset. */
fun localHourFrom(utcOffsetSeconds: Int): Float {
    // The result is always in 0 until 86 400, so the hour is in [0, 24); at 00:30 UTC, offset
    // -3600 gives 23.5.
    val secondsIntoDay = ((System.currentTimeMillis() / 1000 + utcOffsetSeconds) % 86_400 + 86_400) % 86_400
    return secondsIntoDay / 3600f
}
