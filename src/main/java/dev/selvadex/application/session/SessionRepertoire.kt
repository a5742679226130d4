package dev.selvadex.application.session

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.domain.identity.SongId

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
