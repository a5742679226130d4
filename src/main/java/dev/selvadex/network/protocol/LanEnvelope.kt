package dev.selvadex.network.protocol

/**
 * Envelope comun de todo mensaje LAN.
 *
 * Lleva quien mandó el mensaje (deviceId), la era de conexión (sessionEpoch)
 * y la secuencia de eventos dentro de la era (seq).
 *
 * @property protocolVersion Versión del protocolo.
 * @property messageType Discriminador para la resolución del tipo de mensaje
 * @property messageId Identificador del mensaje.
 * @property deviceId Identificador del dispositivo.
 * @property sessionEpoch Identificador de la sesión.
 * @property seq Secuencia de eventos dentro de cada sesión.
 * @property payload Contenido propio del tipo de mensaje.
 */
data class LanEnvelope(
    val protocolVersion: Int = 3,
    val messageType: String,
    val messageId: String,
    val deviceId: String,
    val sessionEpoch: Long,
    val seq: Long,
    /**
     * Contenido del tipo concreto, como texto.
     */
    val payload: String? = null,
) {
    /** ¿Compatible con la versión 3 del protocolo? */
    fun isVersionCompatible(): Boolean = protocolVersion == 3

    /** ¿Campos de texto no vacíos y contadores no negativos? */
    fun isCoherent(): Boolean =
        messageType.isNotBlank() &&
            messageId.isNotBlank() &&
            deviceId.isNotBlank() &&
            sessionEpoch >= 0L &&
            seq >= 0L
}
