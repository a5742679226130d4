package dev.selvadex.ui

import androidx.compose.ui.graphics.Color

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
