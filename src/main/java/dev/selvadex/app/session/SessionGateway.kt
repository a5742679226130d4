package dev.selvadex.app.session

import android.util.Log

import dev.selvadex.application.live.LiveOpenResult
import dev.selvadex.application.live.LiveSession
import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.live.configureForSession
import dev.selvadex.application.session.RepertoireOutcome
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.application.session.SessionRepertoireBuilder
import dev.selvadex.application.session.HashOnlySessionId
import dev.selvadex.application.session.contentHashOf
import dev.selvadex.application.session.verifySessionRepertoire
import dev.selvadex.application.usecase.ImportEvent
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.network.discovery.LanLocalNetworkPermission
import dev.selvadex.network.discovery.NsdSessionAdvertiser
import dev.selvadex.network.discovery.NsdSessionBrowser
import dev.selvadex.network.protocol.SessionCodec
import dev.selvadex.network.protocol.WireJoinAccepted
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.WireSessionInfo
import dev.selvadex.network.protocol.toWire
import dev.selvadex.network.session.RepertoireVerification
import dev.selvadex.network.session.SessionMasterSession
import dev.selvadex.network.session.SessionParticipantSession
import dev.selvadex.network.session.SessionRepertoireVerifier
import dev.selvadex.network.session.SessionStatus

/**
 * La PUERTA de la sesión de red, para los callers de la app.
 *
 * **Director** — `prepareDirector` abre el concierto como ejecución, arma su
 * repertorio y lo publica como sesión. Si el repertorio no cabe en el mensaje
 * de unión, se RECHAZA con motivo claro.
 *
 * **Participante** — `prepareParticipant` busca sesiones y verifica lo que
 * recibe; `openVerifiedRepertoire` abre el concierto recibido y engancha su
 * ejecución como destino del comando.
 */
class SessionGateway(private val deps: SessionDependencies) {

    /**
     * Estado de los permisos de LAN local, como texto. Es un aviso útil para
     * diagnosticar por qué una sesión no se ve.
     */
    fun permissionReport(): String = LanLocalNetworkPermission.inspect(deps.context).detail

    /**
     * El director arma la sesión: abre el concierto como ejecución, arma su
     * repertorio, comprueba que cabe en el mensaje de unión y lo publica como
     * sesión (ver [DirectorPreparation]).
     */
    suspend fun prepareDirector(eventId: EventId, sessionName: String, sessionPassword: String): DirectorPreparation {
        // Abrir el concierto como ejecución.
        val session = when (val apertura = deps.sessions.open(eventId, deps.audio, deviceId = deps.deviceId)) {
            is LiveOpenResult.NotFound -> return DirectorPreparation.EventMissing
            is LiveOpenResult.NotExecutable -> return DirectorPreparation.Failed(apertura.reason)
            is LiveOpenResult.Ready -> apertura.session
        }
        // Ajustar la precuenta del motor para la sesión.
        session.conductor.configureForSession(deps.precuenta)
        // Y preparar las guías de audio de la SESIÓN.
        prepararGuiasDeSesion(deps)

        // A fresh id is made on every director start. Example: device "d1" at 12345 ms gives
        // "oby-d1-12345".
        val sessionId = SessionId(newSessionId())
        // Each new session starts at epoch 1. The same epoch goes into the join context below, so
        // both always agree.
        val epoch = SessionEpoch(1)
        // Armar el repertorio de la sesión.
        val repertoire = when (val built = SessionRepertoireBuilder(deps.events, deps.songs, deps.medleys, deps.codec).build(eventId, sessionId, epoch)) {
            is RepertoireOutcome.Failed -> {
                // The conductor was opened above and has to be released on every early return. A
                // failure while releasing is swallowed, so the build reason is what reaches the
                // caller.
                runCatching { session.conductor.release() }
                return DirectorPreparation.Failed("${built.reason}: ${built.detail}")
            }
            is RepertoireOutcome.Ready -> built.repertoire
        }
        // Comprobar que el repertorio cabe en el mensaje de unión: si no, el
        // participante recibiría una invitación que no se puede abrir.
        if (SessionCodec.encodeJoinAcceptedIfItFits(
                messageId = java.util.UUID.randomUUID().toString(), deviceId = deps.deviceId.value,
                context = WireSessionContext(sessionId.value, eventId.value, epoch.value, repertoire.contentHash),
                accepted = WireJoinAccepted(
                    true,
                    info = WireSessionInfo(
                        eventTitle = session.event.title,
                        directorName = sessionName,
                        itemCount = session.itemCount,
                        repertoireBytes = repertoire.sizeBytes
                    ),
                    repertoire = repertoire.toWire()
                )
            ) == null
        ) {
            // Releases the conductor as in the build-failure path. Advertising never starts for a
            // repertoire that doesn't fit.
            runCatching { session.conductor.release() }
            return DirectorPreparation.Failed(
                "Este concierto no cabe en una sesión: el repertorio es demasiado " +
                    "grande para repartirlo. Quita algún tema, o pásalo como " +
                    "archivo desde Música."
            )
        }

        // La ejecución abierta es el destino de los comandos de la sesión.
        val master = SessionMasterSession(
            advertiser = NsdSessionAdvertiser(deps.context),
            deviceId = deps.deviceId.value,
            deviceLabel = sessionName,
            repertoire = repertoire,
            target = session.conductor,
            eventTitle = session.event.title,
            itemCount = session.itemCount,
            sessionPassword = sessionPassword
        )
        // Advertising starts only after the fit check passes. The permission report goes along as
        // diagnostic text.
        master.start(permissionReport())
        return DirectorPreparation.Ready(session, sessionId, epoch, repertoire, master)
    }

    /**
     * El participante busca sesiones y verifica los repertorios que recibe. No
     * toca su ejecución: esa se abre en [openVerifiedRepertoire].
     */
    fun prepareParticipant(): ParticipantPreparation {
        val session = SessionParticipantSession(
            browser = NsdSessionBrowser(deps.context),
            deviceId = deps.deviceId.value,
            deviceLabel = deps.deviceLabel,
            verifier = verifier(),
            displayName = deps.userName
        )
        // Starts browsing immediately. No execution is opened or attached until a verified
        // repertoire reaches openVerifiedRepertoire.
        session.start(permissionReport())
        return ParticipantPreparation(session)
    }

    /**
     * Con el paquete RECIBIDO y verificado por hash, abrir el concierto en la
     * app del participante y enganchar su ejecución como destino del comando.
     * Si el concierto no está acá, se importa el paquete y se vuelve a abrir.
     *
     * Con la ejecución del MISMO concierto ya abierta (reconexión), se
     * REUTILIZA en lugar de volver a abrirla, para no tocar el reloj.
     */
    suspend fun openVerifiedRepertoire(participant: SessionParticipantSession, repertoire: SessionRepertoire, existente: LiveSession? = null): LiveOpenResult {
        // Reuse requires the same event id. With any other event, a new execution is opened, and
        // the one passed in is neither attached nor released here.
        if (existente != null && existente.event.id == repertoire.eventId) {
            // Reconexión con el mismo concierto: se reutiliza lo abierto y se
            // engancha el destino del comando.
            Log.i("ObyAudio", "reconexion: se REUTILIZA la ejecucion abierta ('${existente.event.title}'); el reloj no se toca")
            // Reattaching the command target is enough. Precount is not reconfigured on reuse, but
            // the audio cues are prepared again.
            participant.attachTarget(existente.conductor)
            prepararGuiasDeSesion(deps)
            return LiveOpenResult.Ready(existente)
        }
        val opened = abrirYEnganchar(participant, repertoire)
        // Only NotFound triggers an import. Ready and NotExecutable go straight back to the
        // caller.
        if (opened !is LiveOpenResult.NotFound) return opened

        // El concierto no está en el celular del participante: importar el
        // paquete recibido y volver a abrir.
        when (val imported = deps.importEvent.execute(repertoire.payload)) {
            is ImportEvent.Result.Imported -> {
                Log.i(
                    "ObyAudio",
                    "repertorio importado por el participante: evento='${imported.report.event.title}' " +
                        "canciones nuevas=${imported.report.addedSongIds.size} " +
                        "conservadas=${imported.report.skippedSongIds.size} " +
                        "popurris nuevos=${imported.report.addedMedleyIds.size}"
                )
                // The result of the second open is returned as is, even if it is NotFound again.
                return abrirYEnganchar(participant, repertoire)
            }
            is ImportEvent.Result.NotReadable -> {
                // Sin importar, se devuelve el resultado de la primera apertura.
                Log.w("ObyAudio", "no se pudo importar el repertorio recibido: ${imported.message}")
            }
        }
        // Reached only when the import was not readable. The caller gets the NotFound from the
        // first open.
        return opened
    }

    /** Abrir el concierto y ENGANCHAR la ejecución como destino del comando. */
    private suspend fun abrirYEnganchar(participant: SessionParticipantSession, repertoire: SessionRepertoire): LiveOpenResult {
        // Opens by the event id carried in the repertoire, not by the id inside the payload.
        val opened = deps.sessions.open(repertoire.eventId, deps.audio, deviceId = deps.deviceId)
        if (opened is LiveOpenResult.Ready) {
            // Ajustar la precuenta del motor para la sesión.
            opened.session.conductor.configureForSession(deps.precuenta)
            // Engancha: los comandos de la sesión llegan a esta ejecución.
            participant.attachTarget(opened.session.conductor)
            // Runs only on Ready, after the command target is attached.
            prepararGuiasDeSesion(deps)
        }
        return opened
    }

    /** El verificador real: el paquete declara su `id`; el hash se recomputa acá. */
    private fun verifier(): SessionRepertoireVerifier = SessionRepertoireVerifier { payload, expectedHash ->
        val eventId = Regex("\"id\"\\s*:\\s*\"([^\"]+)\"").find(payload)?.groupValues?.get(1)
            ?: return@SessionRepertoireVerifier RepertoireVerification.failed("el paquete recibido no declara a qué concierto pertenece")
        // Un contenedor transitorio —solo para CORRER el pipeline del paquete.
        val probe = SessionRepertoire(
            contentHash = expectedHash, payload = payload,
            sessionId = HashOnlySessionId, eventId = EventId(eventId), epoch = SessionEpoch(1)
        )
        // The probe carries the expected hash, and the verifier pipeline runs against it. On
        // success, the hash reported is recomputed from the payload. The session id and epoch are
        // placeholders that this check does not use.
        when (val r = verifySessionRepertoire(deps.codec, probe)) {
            is RepertoireOutcome.Ready -> RepertoireVerification.ok(contentHashOf(payload))
            is RepertoireOutcome.Failed -> RepertoireVerification.failed("${r.reason}: ${r.detail}")
        }
    }

    /** El estado de la sesión, sea del rol que sea (o nada si no hay ninguna). */
    fun statusOf(master: SessionMasterSession?, participant: SessionParticipantSession?): SessionStatus? =
        master?.status ?: participant?.status

    /** Cerrar la sesión —y su ejecución, si la hubo— al salir de la acción. */
    fun close(master: SessionMasterSession?, participant: SessionParticipantSession?, live: LiveSession?) {
        // Each stop is wrapped on its own, so one that throws doesn't keep the others from
        // running. The execution is released last.
        runCatching { master?.stop() }
        runCatching { participant?.stop() }
        runCatching { live?.conductor?.release() }
    }

    /**
     * Two calls from one device within the same millisecond produce the same id.
     */
    private fun newSessionId(): String = "oby-${deps.deviceId.value}-${System.currentTimeMillis()}"
}
