package com.lanromex.nimbo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Paleta base de Nimbo:
 *
 * - Vacio [#050507]: fondo.
 * - Superficie [#0C0C12] / SuperficieAlta [#14141C]: superficie y variante de superficie.
 * - NeonVerde [#7CFF4F]: color terciario.
 * - NeonRosa [#FF2E88]: color secundario.
 * - NeonCian [#00E5FF]: color primario.
 * - Tenue [blanco al 70 %]: contenido sobre la variante de superficie.
 * - MuyTenue [blanco al 40 %].
 */
val Vacio = Color(0xFF050507)
val Superficie = Color(0xFF0C0C12)
val SuperficieAlta = Color(0xFF14141C)
val NeonVerde = Color(0xFF7CFF4F)
val NeonRosa = Color(0xFFFF2E88)
val NeonCian = Color(0xFF00E5FF)
/**
 * The top byte is alpha: 0xB3 = 179/255 ≈ 70 % white, and 0x66 below is 102/255 = 40 %. Both blend
 * with whatever surface lies beneath.
 */
val Tenue = Color(0xB3FFFFFF)
val MuyTenue = Color(0x66FFFFFF)

/**
 * Esquema siempre oscuro: no hay tema claro. Los roles que no se indican
 * aquí conservan los valores por defecto de `darkColorScheme`.
 */
private val EsquemaNimbo = darkColorScheme(
    primary = NeonCian,
    onPrimary = Vacio,

    secondary = NeonRosa,
    onSecondary = Vacio,

    tertiary = NeonVerde,
    onTertiary = Vacio,

    background = Vacio,
    onBackground = Color.White,

    surface = Superficie,
    onSurface = Color.White,
    surfaceVariant = SuperficieAlta,
    onSurfaceVariant = Tenue,
)

@Composable
fun NimboTheme(content: @Composable () -> Unit) {
    // Only colors are overridden, so typography and shapes keep MaterialTheme defaults. The dark
    // scheme applies regardless of the system setting.
    MaterialTheme(colorScheme = EsquemaNimbo, content = content)
}
