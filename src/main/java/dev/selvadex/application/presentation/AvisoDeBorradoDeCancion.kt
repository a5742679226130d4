package dev.selvadex.application.presentation

/**
 * Lo que se dice al borrar una canción: título, detalle y rótulo del botón de confirmación.
 */
data class AvisoDeBorradoDeCancion(
    val titulo: String,
    val detalle: String,
    val etiquetaDeConfirmacion: String,
    /**
     * Si el botón CONFIRMA el borrado, o solo acusa recibo de que no se borra.
     */
    val permiteBorrar: Boolean,
    /** Si al borrar se quita también de los popurrís. */
    val quitaDePopurris: Boolean,
    /** Si el botón se muestra como acción peligrosa. */
    val esPeligroso: Boolean,
)
