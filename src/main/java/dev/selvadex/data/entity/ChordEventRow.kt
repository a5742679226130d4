/*
 * Immutable value holding one chord symbol, with an optional bass note and label, and its section,
 * position and measure placement; rowId defaults to 0L when none is given.
 */
package dev.selvadex.data.entity

data class ChordEventRow(
    val rowId: Long = 0L,
    val sectionId: String,
    val position: Int,
    val measureIndex: Int,
    val mtuInMeasure: Int,
    val symbol: String,
    val bassNote: String?,
    val label: String?,
)
