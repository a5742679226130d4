/*
 * Runs a director and a musician in one Robolectric JVM and drives them through discovery,
 * passphrase, approval, repertoire delivery, commands and state, reconnection and rejection. Each
 * test starts the director, which advertises through NsdSessionAdvertiser. resolverElAnuncio then
 * plays the system's part, so the musician's NsdSessionBrowser resolves the session to loopback.
 * Because the session work runs on other threads, the tests poll with esperar. They observe the
 * director's status counters and pending list, the musician's status notes, and a MotorQueAnota
 * that records what each side receives.
 */
package dev.selvadex.network.session

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.live.ExecutionCommandTarget
import dev.selvadex.application.live.ExecutionSnapshot
import dev.selvadex.application.live.PositionSeq
import dev.selvadex.application.live.RuntimeEpoch
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.application.session.contentHashOf
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.discovery.NsdSessionAdvertiser
import dev.selvadex.network.discovery.NsdSessionBrowser
import dev.selvadex.network.discovery.SessionDiscoveryListener
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LAN_SERVICE_TYPE
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.instanceNameFor
import dev.selvadex.network.transport.TcpLanServer
import dev.selvadex.timing.clock.PlaybackState
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Un director y un músico en la misma JVM, por 127.0.0.1 y TLS mutuo: el músico recibe la
 * sesión como la entrega [NsdSessionBrowser] al resolver el anuncio del director.
 */
@RunWith(AndroidJUnit4::class)
class SessionEnLaRedTest {

    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    private val payload = """{"id":"concierto-1","title":"Ensayo general"}"""
    /**
     * Both the director's repertoire and every join request carry this hash, and the musician's
     * verifier recomputes it over the payload it receives.
     */
    private val hash = contentHashOf(payload)
    private val motorDelMusico = MotorQueAnota(DeviceId("musico-1"))
    /**
     * Status notes arrive from session threads while esperar reads them on the test thread, hence
     * a copy-on-write list.
     */
    private val notasDelMusico = CopyOnWriteArrayList<String>()

    /**
     * The director shares the test's password and owns the repertoire whose hash the musician must
     * match.
     */
    private val director = SessionMasterSession(
        advertiser = NsdSessionAdvertiser(contexto),
        deviceId = "director-1",
        deviceLabel = "Director",
        repertoire = SessionRepertoire(
            contentHash = hash,
            payload = payload,
            sessionId = SessionId("oby-director-1-1"),
            eventId = EventId("concierto-1"),
            epoch = SessionEpoch(1),
        ),
        target = MotorQueAnota(DeviceId("director-1")),
        eventTitle = "Ensayo general",
        itemCount = 1,
        sessionPassword = CONTRASENA,
    )

    private val musico = unMusico()

    /**
     * The policy parameter lets a test use faster heartbeat and reconnect intervals. Every
     * musician records its status notes in notasDelMusico.
     */
    private fun unMusico(policy: HeartbeatPolicy = HeartbeatPolicy()) = SessionParticipantSession(
        browser = NsdSessionBrowser(contexto),
        deviceId = "musico-1",
        deviceLabel = "Pixel",
        // El hash se recalcula sobre lo recibido, como hace la app antes de abrir el concierto.
        verifier = SessionRepertoireVerifier { recibido, esperado ->
            val calculado = contentHashOf(recibido)
            // The computed hash is handed to ok, so the repertoire is accepted only when it
            // matches the hash the musician asked for.
            if (calculado == esperado) RepertoireVerification.ok(calculado)
            else RepertoireVerification.failed("El repertorio recibido no coincide con el anunciado")
        },
        policy = policy,
        displayName = "Ana",
    ).also { it.onStatusChanged = { status -> notasDelMusico += status.note } }

    @After
    fun cerrar() {
        // The musician is stopped before the director that it is connected to.
        musico.stop()
        director.stop()
    }

    @Test
    fun laContrasenaBuenaYLaAprobacionDanElRepertorioYLuegoOrdenesYEstado() {
        val sesion = encontrarAlDirector()
        var recibido: SessionRepertoire? = null
        // Con el repertorio verificado la app abre el concierto y engancha su motor.
        musico.onRepertoireReady = {
            recibido = it
            musico.attachTarget(motorDelMusico)
        }

        entrar(sesion, CONTRASENA)
        // The join is only pending until the director approves it, so the test waits for it to
        // show up.
        esperar { director.status.pending.isNotEmpty() }
        val solicitud = director.status.pending.single()
        assertEquals("Ana", solicitud.displayName)
        assertEquals("musico-1", solicitud.deviceId)

        // Approval picks the request by the fingerprint in the pending entry.
        assertTrue(director.approve(solicitud.fingerprint))
        esperar { director.status.readyCount == 1 && recibido != null }
        assertEquals(SessionLifecycle.READY, musico.status.lifecycle)
        assertEquals(payload, recibido!!.payload)
        assertEquals(hash, recibido!!.contentHash)

        // El primer mensaje de coordinación solo le da al músico la época del director (su
        // ParticipantSession empieza en la 0): se espera al primer latido antes de dirigir.
        esperar { (musico.status.counters.receivedByType["HEARTBEAT"] ?: 0L) > 0L }
        // With one ready musician, propagate is expected to reach exactly 1 participant.
        assertEquals(1, director.propagate(SessionCommand.Play))
        esperar { motorDelMusico.ordenes.isNotEmpty() }
        assertEquals(listOf<SessionCommand>(SessionCommand.Play), motorDelMusico.ordenes)

        // The state sent is the director's MotorQueAnota capture, so the musician must receive
        // that fixed snapshot.
        assertTrue(director.broadcastState())
        esperar { motorDelMusico.posiciones.isNotEmpty() }
        val posicion = motorDelMusico.posiciones.single()
        assertEquals(EventId("concierto-1"), posicion.eventId)
        assertEquals(SectionId("estribillo"), posicion.sectionId)
        assertEquals(4, posicion.measureIndex)
        assertEquals(PlaybackState.PLAYING, posicion.playback)
        // The first broadcast passes sequence 1 to capture, and the same number arrives on the
        // musician's side.
        assertEquals(1L, posicion.seq)
    }

    @Test
    fun retirarElAccesoConElEnlaceCaidoImpideLaReconexion() {
        val sesion = encontrarAlDirector()
        musico.onRepertoireReady = { musico.attachTarget(motorDelMusico) }
        entrar(sesion, CONTRASENA)
        esperar { director.status.pending.isNotEmpty() }
        assertTrue(director.approve(director.status.pending.single().fingerprint))
        esperar { director.status.readyCount == 1 }

        // El enlace cae y, antes de que el músico reconecte, el director le retira el acceso.
        musico.reconnectionEnabled = false
        musico.dropLinks("wifi caida")
        // readyCount falling to 0 shows the director has seen the link close.
        esperar { director.status.readyCount == 0 }
        director.revoke("musico-1")
        Thread.sleep(200)
        // Once reconnection is back on, the musician's retry must be refused because access was
        // revoked.
        musico.reconnectionEnabled = true

        esperar { notasDelMusico.any { "La reconexión ya no es válida" in it } }
        assertEquals(0, director.status.readyCount)
    }

    @Test
    fun losEnlacesQueSeCierranDejanSuSitioAlDirector() {
        // Un músico que reconecta enseguida tras cada corte.
        val rapido = unMusico(HeartbeatPolicy(intervalMillis = 50, reconnectIntervalMillis = 50))
        try {
            assertTrue(director.start())
            rapido.start()
            // This musician is not the field musico, but the announcement has to be resolved for
            // it all the same.
            resolverElAnuncio(contexto, "Director")
            val sesion = rapido.status.discovered.single()
            assertTrue(rapido.setSessionPassword(CONTRASENA))
            rapido.join(sesion, WireSessionContext(sesion.serviceName, "concierto-1", 1, hash))
            esperar { director.status.pending.isNotEmpty() }
            assertTrue(director.approve(director.status.pending.single().fingerprint))
            esperar { director.status.readyCount == 1 }

            // Cada corte cierra un enlace y abre otro: el director los admite más allá de su cupo.
            repeat(TcpLanServer.DEFAULT_MAX_CONNECTIONS) {
                val pedidas = director.status.counters.joinsRequested
                rapido.dropLinks("wifi caida")
                esperar { director.status.counters.joinsRequested > pedidas && director.status.readyCount == 1 }
            }
        } finally {
            // The @After method does not stop this extra musician, so it is stopped here.
            rapido.stop()
        }
    }

    @Test
    fun unaBusquedaQueNoArrancaSePuedeReintentar() {
        val nsd = shadowOf(contexto.getSystemService(NsdManager::class.java))
        val buscador = NsdSessionBrowser(contexto)
        val oyente = object : SessionDiscoveryListener {
            override fun onFound(session: DiscoveredSession) = Unit
            override fun onLost(serviceName: String) = Unit
            override fun onFailed(reason: String) = Unit
        }
        buscador.start(oyente)
        // The shadow fires the failure callback on the only discovery listener, as the system
        // would when a search cannot start.
        nsd.getDiscoveryListeners(LAN_SERVICE_TYPE)!!.single().onStartDiscoveryFailed(LAN_SERVICE_TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
        buscador.start(oyente)
        // The retry registers a second discovery listener, so a failed start does not block a
        // later start.
        assertEquals(2, nsd.getDiscoveryListeners(LAN_SERVICE_TYPE)!!.size)
    }

    @Test
    fun elRechazoDelDirectorLlegaAlMusico() {
        val sesion = encontrarAlDirector()
        entrar(sesion, CONTRASENA)
        esperar { director.status.pending.isNotEmpty() }

        // reject returns true for a pending fingerprint. The musician learns of the rejection
        // through its status note.
        assertTrue(director.reject(director.status.pending.single().fingerprint))
        esperar { notasDelMusico.any { "El director ha rechazado tu entrada" in it } }
        assertTrue(director.status.pending.isEmpty())
        assertTrue(director.status.participants.isEmpty())
        // A rejected musician never receives a repertoire.
        assertEquals(null, musico.repertoire)
    }

    @Test
    fun unaContrasenaEquivocadaNoAbreLaSesion() {
        val sesion = encontrarAlDirector()
        entrar(sesion, "otraclave99")

        // The note and the unchanged CREATED state are checked without waiting, so the musician
        // refuses a wrong passphrase before sending any request.
        assertEquals("La contraseña no es la de esta sesión", musico.status.note)
        assertEquals(SessionLifecycle.CREATED, musico.status.lifecycle)
        // joinsRequested stays 0, which confirms that the director never heard from this musician.
        assertEquals(0L, director.status.counters.joinsRequested)
    }

    @Test
    fun unaInvitacionCaducadaSeRechaza() {
        val sesion = encontrarAlDirector()
        // Doce horas después: la caducidad se mide con el reloj de pared del director, que la
        // prueba no puede adelantar, así que se pone en el pasado.
        SessionMasterSession::class.java.getDeclaredField("sessionExpiresAtWallMillis").apply {
            // The field is private, so it is reached through reflection.
            isAccessible = true
            // The field is set to one millisecond before now, so the invitation counts as expired
            // on the director's wall clock.
            setLong(director, System.currentTimeMillis() - 1)
        }
        entrar(sesion, CONTRASENA)

        esperar { notasDelMusico.any { "La contraseña de la sesión ha caducado" in it } }
        assertTrue(director.status.pending.isEmpty())
        // An expired invitation is counted as a rejected join and never becomes pending.
        assertEquals(1L, director.status.counters.joinsRejected)
    }

    /** El director arranca y anuncia; el músico lo encuentra como se lo daría el sistema. */
    private fun encontrarAlDirector(): DiscoveredSession {
        // The director must be advertising before resolverElAnuncio, because that helper needs its
        // registration listener.
        assertTrue(director.start())
        musico.start()
        // musico.start must run first so that a discovery listener exists for the found service.
        resolverElAnuncio(contexto, "Director")
        return musico.status.discovered.single()
    }

    /** El músico escribe la contraseña y pide entrar con el concierto que ya tiene. */
    private fun entrar(sesion: DiscoveredSession, contrasena: String) {
        // "otraclave99" also has a valid format, so setSessionPassword returns true; the
        // director's salt is what shows the passphrase is wrong.
        assertTrue(musico.setSessionPassword(contrasena))
        // The context names the announced service, the event "concierto-1", 1 and the payload hash
        // that the director's repertoire matches.
        musico.join(sesion, WireSessionContext(sesion.serviceName, "concierto-1", 1, hash))
    }

    private fun esperar(condicion: () -> Boolean) {
        // The wait polls every 20 ms for up to 15 seconds. On timeout, check fails with the
        // musician's notes for diagnosis.
        val limite = System.currentTimeMillis() + 15_000
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "No llegó a tiempo; notas del músico: $notasDelMusico" }
            Thread.sleep(20)
        }
    }

    /** Motor de ejecución que anota lo que la sesión le pide y captura una posición fija. */
    private class MotorQueAnota(override val deviceId: DeviceId) : ExecutionCommandTarget {
        val ordenes = CopyOnWriteArrayList<SessionCommand>()
        val posiciones = CopyOnWriteArrayList<ExecutionSnapshot>()

        /**
         * Adding to a CopyOnWriteArrayList returns true, so every command is reported as applied.
         */
        override fun applyCommand(command: SessionCommand): Boolean = ordenes.add(command)

        override fun applyPosition(snapshot: ExecutionSnapshot) {
            posiciones += snapshot
        }

        /**
         * Only epoch and seq come from the caller; every other field is fixed, and the first test
         * checks those fields on the musician's side.
         */
        override fun capture(epoch: RuntimeEpoch, seq: PositionSeq): ExecutionSnapshot = ExecutionSnapshot(
            eventId = EventId("concierto-1"),
            eventTitle = "Ensayo general",
            epoch = epoch,
            seq = seq,
            itemIndex = 0,
            occurrenceIndex = 1,
            sectionId = SectionId("estribillo"),
            measureIndex = 4,
            mtuInMeasure = 0,
            tempoBpm = 96,
            playback = PlaybackState.PLAYING,
            isFinished = false,
        )
    }

    private companion object {
        /**
         * The passphrase has letters and digits and no spaces, so it passes
         * SessionPassphrase.validate.
         */
        const val CONTRASENA = "ensayo2024"
    }
}

/**
 * Lo que haría el sistema con el anuncio de la sesión [etiqueta]: confirma su registro, y el
 * navegador que busca lo encuentra y lo resuelve en 127.0.0.1 con su TXT (el shadow de NsdManager
 * guarda los oyentes, pero no une el anuncio con la búsqueda).
 */
internal fun resolverElAnuncio(contexto: Context, etiqueta: String) {
    val nsd = shadowOf(contexto.getSystemService(NsdManager::class.java))
    // This query carries only the service name and type, enough for the shadow to look up the
    // director's registration listener.
    val pedido = NsdServiceInfo().apply {
        serviceName = instanceNameFor(etiqueta)
        serviceType = LAN_SERVICE_TYPE
    }
    val registro = nsd.getRegistrationListener(pedido)!!
    val anunciado = nsd.getRegisteredServiceInfo(registro)!!
    // The registration is confirmed with the service info that the director registered, TXT
    // attributes included.
    registro.onServiceRegistered(anunciado)
    // single() requires exactly one running browser. A second browser would make this fail.
    nsd.getDiscoveryListeners(LAN_SERVICE_TYPE)!!.single().onServiceFound(anunciado)
    // The browser asks to resolve the found service, and its single resolve listener receives the
    // loopback answer.
    nsd.getResolveListeners(anunciado)!!.single().onServiceResolved(
        NsdServiceInfo().apply {
            serviceName = anunciado.serviceName
            serviceType = anunciado.serviceType
            // Loopback works because the director's server runs in this same JVM.
            host = InetAddress.getLoopbackAddress()
            port = anunciado.port
            // The TXT values are stored as bytes, so they are decoded as UTF-8 strings before
            // setAttribute.
            anunciado.attributes.forEach { (clave, valor) -> setAttribute(clave, String(valor, Charsets.UTF_8)) }
        },
    )
}
