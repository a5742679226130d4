package dev.selvadex.application.presentation

/**
 * Un problema con los datos del editor traducido para el músico: qué
 * ha ocurrido, cómo se arregla, y el detalle técnico.
 */
data class EditorIssue(
    val code: String,
    val message: String,
    val actionSuggested: String? = null,
    val technicalDetail: String = "",
)
