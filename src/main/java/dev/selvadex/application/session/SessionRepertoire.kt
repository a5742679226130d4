package dev.selvadex.application.session

import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.domain.identity.SongId
import java.security.MessageDigest

/**
 * Vigent state of the session repertoire.
 *
 * @property contentHash Hash of the payload.
 * @property payload Serialized repertoire.
 * @property songIds Song ids.
 * @property medleyIds Medley ids.
 * @property sessionId Session id.
 * @property eventId Event id.
 * @property epoch Session epoch.
 */
data class SessionRepertoire(
    val contentHash: String,
    val payload: String,
    val songIds: List<SongId> = emptyList(),
    val medleyIds: List<String> = emptyList(),
    val sessionId: SessionId,
    val eventId: EventId,
    val epoch: SessionEpoch,
) {
    /** Size en bytes of the payload. */
    val sizeBytes: Int get() = payload.toByteArray(Charsets.UTF_8).size

    /** Hash short for UI. */
    val shortHash: String get() = contentHash.take(12)
}

/** SHA-256 de un texto, en hex. */
fun contentHashOf(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

val HashOnlySessionId = SessionId("oby-hash-only")

/**
 * Valida un repertorio recibido:
 *  - que la huella coincida;
 *  - que el concierto se lea y no resuelva con ausencias;
 *  - que sea ejecutable: con temas;
 *  - que el id del concierto en la sesión coincida con el que trae adentro.
 */
fun verifySessionRepertoire(codec: ContentCodecPort, repertoire: SessionRepertoire): RepertoireOutcome {
    // The hash is checked before decoding, so a payload that differs from the announced one is
    // never parsed. The comparison is case-sensitive against lowercase hex.
    val hash = contentHashOf(repertoire.payload)
    if (hash != repertoire.contentHash) {
        return RepertoireOutcome.Failed(
            "El repertorio recibido no coincide con el anunciado",
            "Esperado ${repertoire.contentHash.take(12)}…, recibido ${hash.take(12)}…",
        )
    }
    return when (val outcome = codec.decodeEvent(repertoire.payload)) {
        is SerializationOutcome.Success -> {
            val document = outcome.value
            val unresolved = document.unresolvedTargets()
            // Checks run in this order and the first failure wins: missing contents, then no
            // songs, then a mismatched event id.
            when {
                unresolved.isNotEmpty() -> RepertoireOutcome.Failed(
                    "Al repertorio recibido le faltan contenidos",
                    "Falta: ${unresolved.joinToString(", ")}",
                )
                !document.event.isExecutable -> RepertoireOutcome.Failed(
                    "El repertorio recibido no se puede ejecutar",
                    "El concierto no tiene temas",
                )
                document.event.id != repertoire.eventId -> RepertoireOutcome.Failed(
                    "El repertorio recibido es de otro concierto",
                    "La sesión dice ${repertoire.eventId.value}, el contenido dice ${document.event.id.value}",
                )
                else -> RepertoireOutcome.Ready(repertoire)
            }
        }
        is SerializationOutcome.Failure -> RepertoireOutcome.Failed(
            "El repertorio recibido no se puede leer",
            outcome.message,
        )
    }
}
