/*
 * Immutable flat record tied to a song through songId, with measure changes kept as JSON text and
 * optional values left nullable.
 */
package dev.selvadex.data.entity

/**
 * Generated equals and copy cover all sixteen fields, and nothing here checks position, counts or
 * the time signature string.
 */
data class SectionRow(
    val id: String,
    val songId: String,
    val position: Int,
    val kind: String,
    val name: String,
    val customLabel: String?,
    val durationType: String,
    val measureCount: Int?,
    val timeSignature: String,
    val measureChangesJson: String?,
    val subdivisions: Int,
    val repeatTimes: Int,
    val tempoOverride: Int?,
    val keyOverride: String?,
    val audioRef: String?,
    val notes: String?,
)
