/*
 * Serializable cue output under the keys visual, audio and tone; audio and tone default to null
 * when absent.
 */
package dev.selvadex.data.mapper

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CueOutputDto(
    @SerialName("visual")
    val visualText: String,
    @SerialName("audio") val audioPath: String? = null,
    @SerialName("tone") val tone: ToneDto? = null,
)
