package dev.selvadex.application.live

/** Espera entre el item terminado y el siguiente. */
data class LiveInterItemWait(
    val itemTerminadoIndex: Int,
    val itemTerminadoTitulo: String,
    val itemSiguienteIndex: Int,
    val itemSiguienteTitulo: String,
)
