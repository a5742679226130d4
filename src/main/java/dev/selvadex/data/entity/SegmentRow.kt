/*
 * Holds one medley segment row: a song's section span, its repeat count, transition settings and
 * optional tempo or key overrides.
 */
package dev.selvadex.data.entity

data class SegmentRow(
    val id: String,
    val medleyId: String,
    val position: Int,
    val sourceSongId: String,
    val startSectionId: String,
    val endSectionId: String,
    val repeatTimes: Int,
    val transitionType: String,
    val transitionValue: Int?,
    val transitionCueJson: String?,
    val tempoOverride: Int?,
    val keyOverride: String?
)
