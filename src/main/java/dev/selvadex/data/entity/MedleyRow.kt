/*
 * Immutable value holding a medley's id and title, with an optional tempo override, key override
 * and notes.
 */
package dev.selvadex.data.entity

data class MedleyRow(
    val id: String,
    val title: String,
    val tempoOverride: Int?,
    val keyOverride: String?,
    val notes: String?,
)
