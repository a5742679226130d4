package dev.selvadex.domain.music

/** Posición de un MTU dentro del recorrido de la sección. */
data class SectionPosition(
    val measureIndex: Int,
    val mtuInMeasure: Int,
)
