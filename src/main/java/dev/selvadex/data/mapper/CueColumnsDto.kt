/*
 * Serializable mirror of CueColumns that adds id, scope and an optional section id.
 */
package dev.selvadex.data.mapper

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input.
 */
@Serializable
data class CueColumnsDto(
    val id: String,
    val scope: String,
    val destinationType: String,
    val destinationValue: String? = null,
    val conditionType: String,
    val conditionValue: String? = null,
    val anticipationMeasures: Int,
    val outputJson: String,
    val declaredInSectionId: String? = null
)
