package com.lanromex.nimbo.data

/** Condición del cielo simplificada, derivada del weather code. */
enum class Sky { CLEAR, CLOUDY, OVERCAST, FOG, RAIN, SNOW, STORM }
