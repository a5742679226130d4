package dev.selvadex.ui

/** Las tres áreas de la app, con su etiqueta, descripción y glifo. */
enum class Area(val etiqueta: String, val descripcion: String, val glifo: Glifo) {
    /**
     * Declaration order fixes each ordinal and the order of values(); reordering entries changes
     * both.
     */
    INICIO("Inicio", "Inicio: lo que tienes y por dónde ibas", Glifo.INICIO),
    MUSICA("Música", "Tu música: canciones, popurrís y conciertos", Glifo.MUSICA),
    AJUSTES("Ajustes", "Ajustes: tu nombre y las preferencias", Glifo.AJUSTES),
}
