package dev.selvadex.network.discovery

/** Receptor de sesiones halladas en la búsqueda. */
interface SessionDiscoveryListener {
    /**
     * The same service name can arrive again with updated data.
     */
    fun onFound(session: DiscoveredSession)
    fun onLost(serviceName: String)
    fun onFailed(reason: String)
}
