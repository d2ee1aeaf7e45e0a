package com.lanromex.nimbo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanromex.nimbo.ui.NimboApp
import com.lanromex.nimbo.ui.theme.NimboTheme

/** Punto de entrada: muestra NimboApp dentro del tema de Nimbo. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { NimboTheme { NimboApp() } }
    }
}
