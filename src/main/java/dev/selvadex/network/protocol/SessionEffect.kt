package dev.selvadex.network.protocol

/**
 * Side effects a session-protocol decision asks the caller to perform.
 * Each distinct outcome has its own case so a `when` over it must handle
 * every one.
 */
sealed interface SessionEffect {
    /** Send a reply of [type], optionally acking [ackedMessageId]. */
    data class Reply(
        val type: LanMessageType,
        val ackedMessageId: String? = null,
        val accepted: Boolean = true,
        val note: String = "",
        val errorCode: String? = null,
        /** `true` when the reply acks again a message already seen (a duplicate). */
        val replayed: Boolean = false,
    ) : SessionEffect

    /** Apply an incoming [command] received in message [messageId]. */
    data class ApplyCommand(val command: WireCommand, val messageId: String) : SessionEffect

    /** Apply a full state [snapshot] at sequence [seq]. */
    data class ApplySnapshot(val snapshot: WireSnapshot, val seq: Long) : SessionEffect

    /** Append a human-readable line to the activity log. */
    data class Record(val text: String) : SessionEffect

    /** Take no action. */
    data object Nothing : SessionEffect
}
