package dev.selvadex.app.session

/**
 * Texto del diálogo de confirmación de una acción; [peligrosa] marca una acción de riesgo.
 */
internal data class TextoDeConfirmacion(
    val titulo: String,
    val detalle: String,
    val confirmar: String,
    val peligrosa: Boolean,
)
