/*
 * Holds one song row: a title plus nullable base tempo, base key, audio reference and notes.
 */
package dev.selvadex.data.entity

data class SongRow(
    val id: String,
    val title: String,
    val baseTempo: Int?,
    val baseKey: String?,
    val audioRef: String?,
    val notes: String?
)
