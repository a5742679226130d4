/*
 * Plain value holder whose destination and condition types are free-form strings, not
 * ConditionCode.
 */
package dev.selvadex.data.mapper

data class CueColumns(
    val destinationType: String,
    val destinationValue: String?,
    val conditionType: String,
    val conditionValue: String?,
    val anticipationMeasures: Int,
    val outputJson: String
)
