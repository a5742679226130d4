package dev.selvadex.application.usecase

import dev.selvadex.domain.music.Transition

/** Un paso ya resuelto: dónde se toca y a dónde se salta desde ahí. */
data class PasoDelRecorrido(
    val numero: Int,
    val seccion: String,
    /** Id (crudo) de la canción de la que sale la sección. */
    val deLaCancion: String,
    val pasada: Int,
    val pasadas: Int,
    val compases: Int?,
    val salida: Transition,
)
