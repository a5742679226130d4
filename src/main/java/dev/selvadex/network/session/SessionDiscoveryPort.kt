/*
 * Declares a discovery contract: start takes a SessionDiscoveryListener, stop takes no arguments,
 * and discovered exposes a read-only List of DiscoveredSession.
 */
package dev.selvadex.network.session

import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.discovery.SessionDiscoveryListener

interface SessionDiscoveryPort {
    val discovered: List<DiscoveredSession>
    fun start(listener: SessionDiscoveryListener)
    fun stop()
}
