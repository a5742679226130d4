/*
 * Models the three kinds of deletable item, each with a string id, a title and a fixed Spanish
 * phrase naming its kind.
 */
package dev.selvadex.feature.library

/**
 * Un elemento a borrar; el artículo nombra qué tipo de elemento es.
 */
sealed interface Borrador {
    val id: String
    val titulo: String
    /**
     * Set in each subtype's body, so data-class equals and copy ignore it; for example, Popurri
     * always yields "el popurrí".
     */
    val articulo: String

    data class Cancion(
        override val id: String,
        override val titulo: String,
    ) : Borrador {
        override val articulo = "la canción"
    }

    data class Popurri(
        override val id: String,
        override val titulo: String,
    ) : Borrador {
        override val articulo = "el popurrí"
    }

    data class Concierto(
        override val id: String,
        override val titulo: String,
    ) : Borrador {
        override val articulo = "el concierto"
    }
}
