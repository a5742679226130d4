/*
 * Closed set of live-session commands: transport, item and section navigation, seeking to a
 * measure within a section, and tempo changes.
 */
package dev.selvadex.application.live

import dev.selvadex.domain.identity.SectionId

sealed interface SessionCommand {
    data object Play : SessionCommand
    data object Pause : SessionCommand
    data object Stop : SessionCommand

    data object NextItem : SessionCommand
    data object PreviousItem : SessionCommand

    data class Seek(val sectionId: SectionId, val measureIndex: Int) : SessionCommand
    data class SetTempo(val bpm: Int) : SessionCommand

    data object NextSection : SessionCommand
    data object PreviousSection : SessionCommand

    /**
     * Pairs any other command, even another At, with an atNanos time value.
     */
    data class At(val atNanos: Long, val command: SessionCommand) : SessionCommand
}
