/*
 * Immutable value pairing a measure count with a list of integer measure indices; as a data class
 * it compares by both fields.
 */
package dev.selvadex.application.presentation

internal data class PendingMeasureShrink(
    val measureCount: Int,
    val measuresWithChords: List<Int>,
)
