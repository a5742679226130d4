package dev.selvadex.application.session

import dev.selvadex.domain.identity.DeviceId

/** One participant of a session. */
data class SessionParticipant(
    val deviceId: DeviceId,
    val displayName: String,
    val joinedSeq: Long,
    val isReady: Boolean = false,
    val note: String = "",
    /**
     * Hash de repertorio que este dispositivo declaró haber adoptado. El
     * acuerdo de repertorio existe cuando [isReady] y este valor coincide
     * con el hash esperado.
     */
    val verifiedHash: String = "",
) {
    /** True mientras este dispositivo notificó estar listo para el [expected]. */
    fun matchesRepertoire(expected: String): Boolean =
        isReady && verifiedHash.isNotEmpty() && verifiedHash == expected
}
