package dev.selvadex.data.mapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized form of one tone: MIDI notes held for a duration in milliseconds. */
@Serializable
data class ToneDto(@SerialName("notes") val midiNotes: List<Int>, @SerialName("ms") val durationMillis: Int)
