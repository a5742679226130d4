/*
 * Enumerates the wire message kinds.
 */
package dev.selvadex.network.protocol

enum class LanMessageType {
    STATE, COMMAND, HEARTBEAT, ACK, ERROR, HELLO, CLOCK_PING, CLOCK_PONG,
    // session lifecycle
    JOIN_REQUEST, JOIN_ACCEPTED, REPERTOIRE_ACK, SESSION_END;

    /**
     * True for exactly four kinds: join request, join accepted, repertoire ack and session end.
     */
    val isSessionLifecycle: Boolean
        get() = this == JOIN_REQUEST || this == JOIN_ACCEPTED || this == REPERTOIRE_ACK || this == SESSION_END
}
