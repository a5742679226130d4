/*
 * Holds one song cue row: scope, destination, condition, anticipation measures and output JSON,
 * plus an optional declaring section.
 */
package dev.selvadex.data.entity

data class SongCueRow(
    val id: String,
    val songId: String,
    val scope: String,
    val declaredInSectionId: String?,
    val destinationType: String,
    val destinationValue: String?,
    val conditionType: String,
    val conditionValue: String?,
    val anticipationMeasures: Int,
    val outputJson: String
)
