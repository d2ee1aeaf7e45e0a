package com.lanromex.nimbo.data

/** Una hora del pronóstico horario (~24 h desde la hora actual). */
data class HourSlot(
    val label: String,        // hora corta: "ahora" o "14"
    val temperatureC: Float,
    val code: Int,            // weather code
    val precipProb: Int,      // probabilidad de precipitación 0-100
)
