package dev.selvadex.network.protocol

/**
 * Payload de fin de sesion, con un [reason] legible.
 */
data class WireSessionEnd(val reason: String = "")
