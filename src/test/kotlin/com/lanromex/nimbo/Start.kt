package com.lanromex.nimbo

import android.graphics.Bitmap
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its users do (README): MainActivity on Robolectric, the device's part from
 * -Dnimbo.lat, -Dnimbo.lon, -Dnimbo.place and -Dnimbo.permission; prints the screen's texts and
 * writes target/nimbo.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Device.prepare(false, System.getProperty("nimbo.lat", "40.42").toDouble(), System.getProperty("nimbo.lon", "-3.70").toDouble(), System.getProperty("nimbo.place"))
        val screen = Device.open().settle(2)
        screen.answerPermission(System.getProperty("nimbo.permission", "granted") == "granted")
        screen.settle { listOf("ahora", "permitir", "reintentar").any { has(it) } }.settle(1)
        screen.texts().forEach(::println)
        val bitmap = screen.activity.window.decorView.drawn()
        File("target/nimbo.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("target/nimbo.png")
    }
}
