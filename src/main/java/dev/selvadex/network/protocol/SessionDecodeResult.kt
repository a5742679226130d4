package dev.selvadex.network.protocol

/**
 * Resultado de decodificar un mensaje de sesión.
 */
sealed interface SessionDecodeResult {
    /** Mensaje decodificado. */
    data class Decoded(val message: SessionMessage) : SessionDecodeResult

    /** El mensaje no se pudo procesar; [reason] dice por qué. */
    data class Rejected(val reason: String) : SessionDecodeResult
}
