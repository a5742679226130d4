/*
 * Declares four playback states; their declaration order sets each ordinal value.
 */
package dev.selvadex.timing.clock

enum class PlaybackState {
    STOPPED,
    PLAYING,
    PAUSED,
    WAITING_FOR_DIRECTOR,
}
