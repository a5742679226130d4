/*
 * Holds what a cue outputs: required non-blank visual text plus an optional audio reference and
 * tone; blank text throws at construction.
 */
package dev.selvadex.domain.music

data class CueOutput(
    val visualText: String,
    val audioRef: AudioRef? = null,
    val tone: ToneSpec? = null,
) {
    init {
        require(visualText.isNotBlank()) {
            "INVARIANTE DM-Cue1: todo Cue debe producir salida visual (visualText no vacio)"
        }
    }

    val hasAudio: Boolean get() = audioRef != null
}
