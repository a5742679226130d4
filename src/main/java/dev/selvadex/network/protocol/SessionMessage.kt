package dev.selvadex.network.protocol

/**
 * A parsed LAN wire message: the envelope together with its decoded,
 * typed wire body. [Unknown] carries a message that has no typed body,
 * together with the [Unknown.reason] why.
 */
sealed interface SessionMessage {
    /**
     * Every case, Unknown included, carries the envelope, so it can be read without matching on
     * the case.
     */
    val envelope: LanEnvelope

    data class JoinRequest(
        override val envelope: LanEnvelope,
        val context: WireSessionContext,
        val body: WireJoinRequest,
    ) : SessionMessage

    data class JoinAccepted(
        override val envelope: LanEnvelope,
        val context: WireSessionContext,
        val body: WireJoinAccepted,
    ) : SessionMessage

    data class RepertoireAck(
        override val envelope: LanEnvelope,
        val context: WireSessionContext,
        val body: WireRepertoireAck,
    ) : SessionMessage

    data class SessionEnd(
        override val envelope: LanEnvelope,
        val context: WireSessionContext,
        val body: WireSessionEnd,
    ) : SessionMessage

    /**
     * This is the only case with no context or body, so callers get just the envelope and the
     * reason.
     */
    data class Unknown(
        override val envelope: LanEnvelope,
        val reason: String,
    ) : SessionMessage
}
