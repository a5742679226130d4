/*
 * Publishes the local session on the network as a DNS-SD service of type "_obysession._tcp."
 * through the platform NsdManager, and can later withdraw it. start builds the service info from
 * the label and the TXT attributes, keeps the registration listener in a field and then asks the
 * system to register. The system callbacks later fill in registeredName, the registered flag and
 * lastFailure. stop passes that same listener to unregisterService. A second start returns early
 * while a listener is stored or the flag is set, until stop runs or the system rejects the
 * registration.
 */
package dev.selvadex.network.discovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import dev.selvadex.network.protocol.instanceNameFor
import dev.selvadex.network.protocol.sessionTxtAttributes
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Anuncia la sesión local en la red con Android Network Service Discovery.
 */
class NsdSessionAdvertiser(context: Context) {

    /**
     * Null when the system gives no NSD service; start and stop check it before doing anything
     * else.
     */
    private val nsdManager = context.applicationContext.getSystemService(Context.NSD_SERVICE) as? NsdManager
    /**
     * Set by the registration callbacks and cleared by stop; on its own it does not cover the wait
     * between the request and the callback.
     */
    private val registered = AtomicBoolean(false)
    /**
     * Listener of the pending or active registration; non-null means a request was made and has
     * been neither withdrawn nor rejected.
     */
    private var listener: NsdManager.RegistrationListener? = null

    /** Nombre que el SISTEMA registró (puede diferir si hubo colisión). */
    var registeredName: String? = null
        private set

    /** Motivo del último fallo; null si no lo hubo. */
    var lastFailure: String? = null
        private set

    /** True si el dispositivo tiene servicio de descubrimiento. */
    val isAvailable: Boolean get() = nsdManager != null

    /**
     * Registra el servicio en el puerto indicado. Idempotente: si ya está
     * anunciado, no repite.
     */
    fun start(port: Int, label: String, extraTxt: Map<String, String> = emptyMap()): Boolean {
        val manager = nsdManager
        if (manager == null) {
            lastFailure = "Este dispositivo no tiene servicio de descubrimiento (NsdManager)"
            traza("ANUNCIO no iniciado: sin NsdManager")
            return false
        }
        // The listener is checked too because the flag stays false until onServiceRegistered
        // arrives, so a second call during that wait would otherwise register twice; a repeat call
        // reports true.
        if (registered.get() || listener != null) {
            traza("ANUNCIO ya registrado: no se repite")
            return true
        }

        val info = NsdServiceInfo().apply {
            // The system may rename the instance on a collision, which is why registeredName is
            // taken from the callback and not from here.
            serviceName = instanceNameFor(label)
            serviceType = "_obysession._tcp."
            setPort(port)
            // Each pair from sessionTxtAttributes becomes one TXT record entry of the service.
            sessionTxtAttributes(extraTxt).forEach { (key, value) ->
                setAttribute(key, value)
            }
        }

        val registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                registeredName = serviceInfo.serviceName
                registered.set(true)
                traza("ANUNCIO REGISTRADO nombre='${serviceInfo.serviceName}' puerto=${serviceInfo.port}")
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                lastFailure = "Anuncio rechazado por el sistema (codigo $errorCode)"
                registered.set(false)
                // Cleared only if this listener is still the current one, so a late rejection of
                // an older request does not drop a newer registration.
                if (listener === this) listener = null
                traza("ANUNCIO RECHAZADO codigo=$errorCode")
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                registered.set(false)
                traza("ANUNCIO RETIRADO nombre='${serviceInfo.serviceName}'")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                lastFailure = "No se pudo retirar el anuncio (codigo $errorCode)"
                traza("ANUNCIO NO RETIRADO codigo=$errorCode")
            }
        }
        // Stored before registerService so that a start call during the wait sees a pending
        // request and does not register again.
        listener = registrationListener

        traza("ANUNCIO SE PIDE nombre='${info.serviceName}' puerto=$port")
        return try {
            manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, registrationListener)
            // True means the system accepted the request, not that the service is registered; the
            // outcome arrives in the callbacks.
            true
        } catch (e: Throwable) {
            lastFailure = "No se pudo anunciar: ${e::class.simpleName}: ${e.message}"
            // Clearing it lets a later start try again.
            listener = null
            traza("ANUNCIO LANZO ${e::class.simpleName}: ${e.message ?: ""}")
            false
        }
    }

    /**
     * Retira el anuncio si hay uno pedido; los fallos al retirarlo se ignoran.
     */
    fun stop() {
        val manager = nsdManager ?: return
        val registrationListener = listener ?: return
        // State is cleared before unregistering, so even if unregisterService throws, the object
        // can take a new start.
        listener = null
        registered.set(false)
        registeredName = null
        runCatching { manager.unregisterService(registrationListener) }
    }
}
