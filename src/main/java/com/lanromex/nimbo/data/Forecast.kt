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
