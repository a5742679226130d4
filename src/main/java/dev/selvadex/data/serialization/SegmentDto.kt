/*
 * Holds one serializable segment: a section range from a source song, plus repeat count,
 * transition and optional overrides.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Input may omit fields that have defaults: a missing repeatTimes decodes as 1, and the other
 * missing optional fields decode as null.
 */
@Serializable
data class SegmentDto(
    val id: String,
    val sourceSongId: String,
    val startSectionId: String,
    val endSectionId: String,
    val repeatTimes: Int = 1,
    val transitionType: String,
    val transitionSilenceMeasures: Int? = null,
    val transitionCue: CueDto? = null,
    val tempoOverride: Int? = null,
    val keyOverride: String? = null,
)
