package dev.selvadex.application.home

/**
 * Conteos del repertorio del usuario.
 * Los borradores no cuentan en el total ni en si está vacío.
 */
data class HomeRepertoireCounts(
    val songs: Int = 0,
    val medleys: Int = 0,
    val events: Int = 0,
    val drafts: Int = 0,
) {
    /**
     * Drafts are left out: 2 songs, 1 medley, 5 drafts gives 3.
     */
    val total: Int get() = songs + medleys + events
    val isEmpty: Boolean get() = songs == 0 && medleys == 0 && events == 0
}
