/*
 * Holds one participant's liveness data, which MasterSession registers and then updates in place
 * through touch and recordAck.
 */
package dev.selvadex.network.protocol

/**
 * lastAckedSeq stays -1 until recordAck stores the first acknowledged sequence.
 */
data class ParticipantRecord(val deviceId: String, val label: String, var lastSeenMillis: Long, var lastAckedSeq: Long = -1L)
