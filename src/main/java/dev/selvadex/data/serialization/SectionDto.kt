/*
 * Describes one section as a kotlinx.serialization record, keeping its timing, repeats, chords,
 * cues and optional overrides as plain strings, numbers and nested lists.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from input; id, kind, name, durationType, timeSignature
 * and subdivisions have none, so decoding fails without them.
 */
@Serializable
data class SectionDto(
    val id: String,
    val kind: String,
    val name: String,
    val customLabel: String? = null,
    val durationType: String,
    val measureCount: Int? = null,
    val measureChanges: List<MeasureChangeDto> = emptyList(),
    val timeSignature: String,
    val subdivisions: Int,
    val repeatTimes: Int = 1,
    val chords: List<ChordDto> = emptyList(),
    val cues: List<CueDto> = emptyList(),
    val tempoOverride: Int? = null,
    val keyOverride: String? = null,
    val audioRef: String? = null,
    val notes: String? = null,
)
