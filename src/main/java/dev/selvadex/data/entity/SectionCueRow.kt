/*
 * Immutable flat record whose fields are plain strings and ints; outputJson holds its JSON as
 * unparsed text.
 */
package dev.selvadex.data.entity

/**
 * As a data class, equality and copy cover all ten constructor fields.
 */
data class SectionCueRow(
    val id: String,
    val sectionId: String,
    val scope: String,
    val declaredInSectionId: String?,
    val destinationType: String,
    val destinationValue: String?,
    val conditionType: String,
    val conditionValue: String?,
    val anticipationMeasures: Int,
    val outputJson: String,
)
