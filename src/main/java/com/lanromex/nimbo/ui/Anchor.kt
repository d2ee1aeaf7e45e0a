package com.lanromex.nimbo.ui

/** Ancla: una hora del día y la paleta de ese momento. */
internal class Anchor(val hour: Float, val palette: SkyPalette)
