/*
 * Defines one shared set of Compose TextStyle values, so screens pick a named style instead of
 * repeating font settings. Most styles use PilaDelSistema, while cifra, cifraMedia and cifraGrande
 * use CifrasDelSistema. Larger styles get negative em letter spacing, which scales with font size,
 * while small labels get positive spacing.
 */
package dev.selvadex.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

object Tipografia {
    val overline = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 1.1.sp,
    )
    /**
     * An em letterSpacing is relative to font size, so (-0.022).em at 30.sp tightens each glyph
     * gap by about 0.66.sp.
     */
    val pantalla = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 30.sp,
        lineHeight = 36.sp,
        letterSpacing = (-0.022).em,
    )
    val seccion = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 31.sp,
        letterSpacing = (-0.018).em,
    )
    val titulo = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 27.sp,
        letterSpacing = (-0.012).em,
    )
    /**
     * The 25.6.sp line height is 1.6 times the 16.sp size, and no letterSpacing is given, so the
     * TextStyle default applies.
     */
    val cuerpo = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Normal,
        fontSize = 16.sp,
        lineHeight = 25.6.sp,
    )
    /**
     * Copies cuerpo and changes only the weight, keeping 16.sp and 25.6.sp, so edits to cuerpo
     * carry over; it must stay below cuerpo because object properties initialize top to bottom.
     */
    val cuerpoMedio = cuerpo.copy(fontWeight = FontWeight.Medium)
    val secundario = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
        letterSpacing = 0.1.sp,
    )
    val boton = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
    )
    val etiqueta = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    )
    val mini = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Medium,
        fontSize = 12.sp,
        lineHeight = 16.sp,
        letterSpacing = 0.1.sp,
    )

    /**
     * Matches etiqueta's 14.sp size, 18.sp line height and Medium weight, but swaps the family to
     * CifrasDelSistema.
     */
    val cifra = TextStyle(
        fontFamily = CifrasDelSistema,
        fontWeight = FontWeight.Medium,
        fontSize = 14.sp,
        lineHeight = 18.sp,
    )

    val cifraMedia = TextStyle(
        fontFamily = CifrasDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 18.sp,
        lineHeight = 22.sp,
    )
    val cifraGrande = TextStyle(
        fontFamily = CifrasDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 36.sp,
    )

    val cifrado = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 19.sp,
        lineHeight = 22.sp,
        letterSpacing = (-0.02).em,
    )
    /**
     * The line height equals the 200.sp font size, so the line box adds no extra leading, and
     * (-0.05).em pulls each gap in by 10.sp.
     */
    val acordeMaximo = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 200.sp,
        lineHeight = 200.sp,
        letterSpacing = (-0.05).em,
    )

    val siguiente = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 32.sp,
        letterSpacing = (-0.02).em,
    )
    /**
     * At 68.sp this is larger than ACORDE_ACTUAL at 56.sp and far larger than siguiente at 28.sp.
     */
    val SIGUIENTE_ACORDE = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 68.sp,
        lineHeight = 72.sp,
        letterSpacing = (-0.04).em,
    )
    val ACORDE_ACTUAL = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.ExtraBold,
        fontSize = 56.sp,
        lineHeight = 60.sp,
        letterSpacing = (-0.03).em,
    )
    /**
     * A positive 0.14.em at 12.sp spreads glyphs by about 1.68.sp, wider than overline's fixed
     * 1.1.sp.
     */
    val ROTULO_DE_ACORDE = TextStyle(
        fontFamily = PilaDelSistema,
        fontWeight = FontWeight.Bold,
        fontSize = 12.sp,
        lineHeight = 15.sp,
        letterSpacing = 0.14.em,
    )
}
