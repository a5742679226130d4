/*
 * Adapts an NsdSessionBrowser to SessionDiscoveryPort, forwarding start and stop and holding no
 * state of its own.
 */
package dev.selvadex.network.session

import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.discovery.NsdSessionBrowser
import dev.selvadex.network.discovery.SessionDiscoveryListener

/** Puerto de descubrimiento respaldado por un [NsdSessionBrowser] real. */
class NsdBrowserDiscoveryPort(private val browser: NsdSessionBrowser) : SessionDiscoveryPort {
    override fun start(listener: SessionDiscoveryListener) {
        browser.start(listener)
    }

    override fun stop() {
        browser.stop()
    }

    /**
     * The custom getter reads the browser's list on every access rather than caching it.
     */
    override val discovered: List<DiscoveredSession>
        get() = browser.discovered
}
