/*
 * Represents each LAN protocol message as a variant of a sealed interface, pairing the shared
 * envelope with a typed wire body. Because the hierarchy is sealed, a `when` over LanMessage can
 * be checked for exhaustiveness.
 */
package dev.selvadex.network.protocol

sealed interface LanMessage {
    val envelope: LanEnvelope

    data class Hello(override val envelope: LanEnvelope, val body: WireHello) : LanMessage
    data class State(override val envelope: LanEnvelope, val body: WireSnapshot) : LanMessage
    data class Command(override val envelope: LanEnvelope, val body: WireCommand) : LanMessage
    data class Ack(override val envelope: LanEnvelope, val body: WireAck) : LanMessage
    data class Error(override val envelope: LanEnvelope, val body: WireError) : LanMessage
    data class ClockPing(override val envelope: LanEnvelope, val body: WireClockPing) : LanMessage
    data class ClockPong(override val envelope: LanEnvelope, val body: WireClockPong) : LanMessage
    /**
     * Heartbeat and Session carry no body, so only their envelope conveys anything.
     */
    data class Heartbeat(override val envelope: LanEnvelope) : LanMessage
    data class Session(override val envelope: LanEnvelope) : LanMessage

    /** A message that could not be interpreted, with the reason. */
    data class Unknown(override val envelope: LanEnvelope, val reason: String) : LanMessage
}
