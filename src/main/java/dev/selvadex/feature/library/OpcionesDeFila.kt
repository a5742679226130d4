package dev.selvadex.feature.library

/**
 * Entrada elegida en la biblioteca sobre la que se ofrecen opciones de fila.
 *
 * Cada variante fija su propio [detalle]; [id] y [titulo] se pasan al
 * construirla.
 */
sealed interface OpcionesDeFila {

    /** Identidad del contenido. */
    val id: String

    /** Título de la entrada. */
    val titulo: String

    /** Género de la entrada en español: "Canción", "Concierto", "Popurrí". */
    val detalle: String

    /** Entrada de tipo canción. */
    data class Cancion(
        override val id: String,
        override val titulo: String,
    ) : OpcionesDeFila {
        /**
         * Declared in the body, not the constructor, so the data class's equals, hashCode,
         * toString and copy ignore it; the variant class alone sets it.
         */
        override val detalle = "Canción"
    }

    /** Entrada de tipo concierto. */
    data class Concierto(
        override val id: String,
        override val titulo: String,
    ) : OpcionesDeFila {
        /**
         * Fixed per variant, like Cancion; not a constructor argument.
         */
        override val detalle = "Concierto"
    }

    /** Entrada de tipo popurrí. */
    data class Popurri(
        override val id: String,
        override val titulo: String,
    ) : OpcionesDeFila {
        /**
         * Fixed text with accent; outside equality like other variants.
         */
        override val detalle = "Popurrí"
    }
}
