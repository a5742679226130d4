package dev.selvadex.app.session

import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.session.SessionParticipantSession

/**
 * Reintenta la unión usando el hash aprendido, con la versión 1. Devuelve el resultado de
 * [SessionParticipantSession.rejoin].
 */
internal class RetryWithLearnedHashAction(
    private val client: SessionParticipantSession,
    private val session: DiscoveredSession,
    private val eventId: String,
    private val learned: String,
) {
    operator fun invoke(): Boolean {
        // Builds a fresh context from the discovered service name and the event id, with version 1
        // and the learned hash.
        val context = WireSessionContext(session.serviceName, eventId, 1L, learned)
        // Returns rejoin's result unchanged; this class does not act on false.
        return client.rejoin(context, session)
    }
}
