package dev.selvadex.ui

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily

// Tinta: conjunto de colores de la interfaz.
data class Tinta(
    // Neutros: fondo -> hundido -> superficie -> superficieAlta.
    val fondo: Color,
    val hundido: Color,
    val superficie: Color,
    val superficieAlta: Color,
    // Paradas del gradiente de las superficies destacadas.
    val superficieDestacada: Color,
    val superficieDestacadaArriba: Color,
    val borde: Color,
    val bordeFuerte: Color,
    val bordeSobreAcento: Color,
    val luz: Color,
    // Texto.
    val textoPrincipal: Color,
    val textoSecundario: Color,
    val textoMuted: Color,
    // Acento: tono pleno, pulsado y suave, más el color de contenido SOBRE el acento (`sobreAcento`).
    val acento: Color,
    val acentoPulsado: Color,
    val acentoSuave: Color,
    val sobreAcento: Color,
    // Paradas del gradiente del acento.
    val acentoArriba: Color,
    val acentoAbajo: Color,
    val progreso: Color,
    val siguiente: Color,
    val superficieSiguiente: Color,
    val peligro: Color,
    val peligroArriba: Color,
    val peligroTexto: Color,
    val aviso: Color,
    val apagado: Color,
    val halo: Color,
    val acentoAmbiente: Color,
    val ambienteRojo: Color,
    val ambienteVerdeClaro: Color,
    val ambienteVerdeHondo: Color,
    val formaVerde: Color,
    val formaRoja: Color,
    val resplandorVerde: Color,
    val resplandorVerdeLejos: Color,
    val resplandorRojo: Color,
    // Cristal y bordes.
    val vidrio: Color,
    val vidrioFuerte: Color,
    val bordeVidrio: Color,
    val scrim: Color
)

/**
 * Arguments are positional and all Color, so their order must match Tinta's parameters; a swap
 * still compiles and silently swaps colors. The top byte is alpha: 0x40 is 64/255, about 25%.
 */
val TintaEscenario =
    Tinta(
        Color(0xFF0F1311),
        Color(0xFF0A0D0B),
        Color(0xFF222624),
        Color(0xFF313432),
        Color(0xFF223F2D),
        Color(0xFF225435),
        Color(0xFF454947),
        Color(0xFF8A968C),
        Color(0xFF8A968C),
        Color(0xFF6F7271),
        Color(0xFFF1F5F2),
        Color(0xFFA8B2AB),
        Color(0xFF8A958C),
        Color(0xFF22C55E),
        Color(0xFF16A34A),
        Color(0xFF2F4537),
        Color(0xFF06140B),
        Color(0xFF4ADE80),
        Color(0xFF16A34A),
        Color(0xFF16A34A),
        Color(0xFFF1F5F2),
        Color(0xFF3A2E2C),
        Color(0xFFB91C1C),
        Color(0xFFDC2626),
        Color(0xFFF87171),
        Color(0xFFF59E0B),
        Color(0xFF1D211F),
        Color(0x4022C55E),
        Color(0x4D22C55E),
        Color(0x38EF4444),
        Color(0x244ADE80),
        Color(0x2916A34A),
        Color(0x5922C55E),
        Color(0x40EF4444),
        Color(0x6622C55E),
        Color(0x2E22C55E),
        Color(0x59EF4444),
        Color(0x14FFFFFF),
        Color(0x24FFFFFF),
        Color(0x29FFFFFF),
        Color(0x8C080C0A),
    )

/**
 * Used when no provider is present. Providing a new value recomposes the whole subtree, not only
 * readers.
 */
val LocalTinta = staticCompositionLocalOf { TintaEscenario }

internal val PilaDelSistema = FontFamily.Default

/**
 * Monospace gives every digit one width, so numbers line up in columns.
 */
internal val CifrasDelSistema = FontFamily.Monospace
