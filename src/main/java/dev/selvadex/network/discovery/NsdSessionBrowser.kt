/*
 * Searches the network for "_obysession._tcp." services through NsdManager and reports each
 * resolved one to a SessionDiscoveryListener as a DiscoveredSession. start stores the caller's
 * listener and a discovery callback. Each name found goes to resolve, which asks the system for
 * the host and port, reads the protocol and security TXT entries and stores the result in found,
 * keyed by service name. The resolving set keeps at most one resolution per name in flight.
 * discoveryListener both marks an active search and tells which search a late resolution belongs
 * to. stop clears that state before stopping the system search.
 */
package dev.selvadex.network.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Busca sesiones con Android Network Service Discovery.
 *
 * Una sola búsqueda a la vez. Cada sesión hallada se RESUELVE para sacar IP y
 * puerto reales y se deduplica por nombre de servicio.
 */
class NsdSessionBrowser(context: Context) {

    private val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Keyed by service name with insertion order kept, so discovered lists sessions in the order
     * they were first resolved; resolving the same name again replaces the value in place.
     */
    private val found = linkedMapOf<String, DiscoveredSession>()
    /**
     * Names with a resolution request still outstanding.
     */
    private val resolving = mutableSetOf<String>()
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * The caller's listener; stop does not clear it.
     */
    private var listener: SessionDiscoveryListener? = null

    /**
     * Returns a copy, so callers can iterate over it while found keeps changing.
     */
    val discovered: List<DiscoveredSession> get() = found.values.toList()

    var lastFailure: String? = null
        private set

    /** True si el dispositivo tiene servicio de descubrimiento. */
    val isAvailable: Boolean get() = nsdManager != null

    fun start(listener: SessionDiscoveryListener) {
        val manager = nsdManager
        if (manager == null) {
            listener.onFailed("Este dispositivo no tiene servicio de descubrimiento (NsdManager)")
            traza("BUSQUEDA no iniciada: sin NsdManager")
            return
        }
        // Si ya hay una búsqueda viva, NO se registra otra ni se cambia el oyente.
        if (discoveryListener != null) {
            traza("BUSQUEDA IGNORADA: ya hay una busqueda viva (el oyente nuevo NO se registra)")
            return
        }
        this.listener = listener

        val discoveryCallback = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                traza("BUSQUEDA INICIADA tipo=$serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // An entry without a name cannot be keyed, so it is dropped.
                val name = serviceInfo.serviceName ?: run {
                    traza("SERVICIO SIN NOMBRE (se descarta)")
                    return
                }
                traza("SERVICIO ENCONTRADO nombre='$name' (se resuelve)")
                resolve(manager, serviceInfo, name)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                val name = serviceInfo.serviceName ?: return
                traza("SERVICIO PERDIDO nombre='$name'")
                // The name is removed and reported even if it was never resolved.
                found.remove(name)
                listener.onLost(name)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                traza("BUSQUEDA DETENIDA tipo=$serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                lastFailure = "Busqueda no iniciada (codigo $errorCode)"
                traza("BUSQUEDA NO INICIADA codigo=$errorCode")
                // Identity check, so a late failure from a search that was stopped and replaced
                // does not clear the newer one.
                if (discoveryListener === this) discoveryListener = null
                // The !! holds because lastFailure was assigned just above.
                listener.onFailed(lastFailure!!)
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                lastFailure = "Busqueda no detenida (codigo $errorCode)"
                traza("BUSQUEDA NO DETENIDA codigo=$errorCode")
            }
        }
        // Se guarda ANTES de pedir al sistema la búsqueda.
        discoveryListener = discoveryCallback
        traza("BUSQUEDA SE PIDE tipo=_obysession._tcp.")
        try {
            manager.discoverServices("_obysession._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryCallback)
        } catch (e: Throwable) {
            // La llamada al sistema lanzó: el oyente no queda registrado.
            lastFailure = "Busqueda no iniciada: ${e::class.simpleName}: ${e.message}"
            discoveryListener = null
            traza("BUSQUEDA LANZO ${e::class.simpleName}: ${e.message ?: ""}")
            listener.onFailed(lastFailure!!)
        }
    }

    private fun resolve(manager: NsdManager, info: NsdServiceInfo, name: String) {
        // add returns false when the name is already in the set; for example, if onServiceFound
        // reports "A" twice before it resolves, the second call stops here.
        if (!resolving.add(name)) {
            traza("RESOLUCION ya en vuelo para '$name': no se repite")
            return
        }
        // Captures the search that requested this resolution, for the check on arrival.
        val owner = discoveryListener
        val resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                resolving.remove(name)
                lastFailure = "No se pudo resolver '$name' (codigo $errorCode)"
                traza("RESOLUCION FALLIDA nombre='$name' codigo=$errorCode")
            }

            override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                // Drops the result when stop cleared discoveryListener or a new start replaced it;
                // for example, after start, stop and start, owner is the first callback and
                // differs from the current one.
                if (owner == null || discoveryListener !== owner) return
                resolving.remove(name)
                // hostAddress gives the textual IP; a port of zero or less is treated as unusable
                // below.
                val address = serviceInfo.host?.hostAddress
                val port = serviceInfo.port
                if (address == null || port <= 0) {
                    lastFailure = "Servicio '$name' sin direccion utilizable"
                    traza("RESOLUCION SIN DIRECCION nombre='$name'")
                    return
                }
                // TXT de la versión de protocolo; si los atributos no se pueden leer, se usa un mapa vacío.
                val attributes = runCatching { serviceInfo.attributes }.getOrNull() ?: emptyMap()
                // Null when "proto" is missing or not a decimal integer; for example, "2" gives 2
                // and "v2" gives null.
                val version =
                    attributes["proto"]?.toString(Charsets.UTF_8)?.toIntOrNull()
                // TXT de seguridad: modo mutuo, sal y pin.
                val mutual = attributes["sec"]?.toString(Charsets.UTF_8)
                    ?.equals("mtls1", ignoreCase = true) ?: false
                val salt = attributes["salt"]?.toString(Charsets.UTF_8)
                val pin = attributes["pin"]?.toString(Charsets.UTF_8)
                val session = DiscoveredSession(
                    name,
                    address,
                    port,
                    name.startsWith("SelvaDex Session"),
                    version,
                    mutual,
                    salt,
                    pin,
                )
                // A name resolved again overwrites its earlier session.
                found[name] = session
                traza("RESOLUCION OK nombre='$name' -> $address:$port esOby=${session.isOby}")
                listener?.onFound(session)
            }
        }
        traza("RESOLUCION SE PIDE nombre='$name'")
        runCatching { manager.resolveService(info, resolveListener) }.onFailure { e ->
            // Si el sistema rechaza la resolución al momento, se libera el nombre
            //  para que un onServiceFound posterior pueda reintentarla.
            resolving.remove(name)
            lastFailure = "Resolucion no iniciada: ${e.message}"
            traza("RESOLUCION NO INICIADA nombre='$name' motivo=${e.message ?: ""}")
        }
    }

    /** Para la búsqueda. Idempotente. */
    fun stop() {
        val manager = nsdManager ?: return
        val discoveryCallback = discoveryListener
        if (discoveryCallback == null) {
            traza("PARADA IGNORADA: no habia busqueda registrada")
            return
        }
        // Cleared before stopServiceDiscovery, so the owner check rejects pending resolutions and
        // a later start is not blocked even if stopping throws.
        discoveryListener = null
        // Emptying resolving lets the next search resolve the same names again; emptying found
        // makes discovered empty.
        resolving.clear()
        found.clear()
        traza("PARADA PEDIDA (busqueda sin registrar antes de pedirla al sistema)")
        // Un fallo al parar se traza.
        runCatching { manager.stopServiceDiscovery(discoveryCallback) }
            .onFailure { e ->
                traza("PARADA LANZO ${e::class.simpleName}: ${e.message ?: ""}")
            }
    }
}
