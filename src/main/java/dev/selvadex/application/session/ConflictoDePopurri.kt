/*
 * Immutable value pairing an id and title with two alternative forms.
 */
package dev.selvadex.application.session

data class ConflictoDePopurri(
    val id: String,
    val titulo: String,
    val formaLocal: String,
    val formaDelDirector: String,
)
