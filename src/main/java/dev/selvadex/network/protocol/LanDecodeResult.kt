package dev.selvadex.network.protocol

/** Resultado del parseo de un frame recibido. */
sealed interface LanDecodeResult {
    data class Decoded(val message: LanMessage) : LanDecodeResult
    /**
     * A refused frame carries only a text reason, no message.
     */
    data class Rejected(val reason: String) : LanDecodeResult
}
