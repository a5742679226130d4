/*
 * Immutable value holding an event's id and title, plus an optional date kept as a plain string
 * and optional notes.
 */
package dev.selvadex.data.entity

data class EventRow(
    val id: String,
    val title: String,
    val date: String?,
    val notes: String?,
)
