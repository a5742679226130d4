package dev.selvadex.app.session

import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.session.SessionParticipantSession

/**
 * Se une a una sesión con el contexto anunciado.
 */
internal class JoinSessionAction(
    private val client: SessionParticipantSession,
    private val session: DiscoveredSession,
    private val advertised: SessionViewModel.AdvertisedContext,
) {
    operator fun invoke() {
        // Passes the advertised context as is; no version or hash is set here, unlike the
        // learned-hash retry.
        client.join(session, advertised.context)
    }
}
