/*
 * One day's label, weather code and minimum and maximum temperatures.
 */
package com.lanromex.nimbo.data

data class DaySlot(val label: String, val code: Int, val minC: Float, val maxC: Float)
