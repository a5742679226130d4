/*
 * Enumerates playback states; parse matches names case-insensitively, so "paused" gives PAUSED and
 * unknown text gives null.
 */
package dev.selvadex.network.protocol

enum class WirePlaybackState {
    STOPPED,
    PLAYING,
    PAUSED,
    WAITING_FOR_DIRECTOR;

    companion object {
        fun parse(value: String): WirePlaybackState? = entries.firstOrNull { it.name.equals(value, true) }
    }
}
