package dev.selvadex.network.protocol

import java.util.LinkedHashMap

/**
 * Estado de sesión del **master** sobre una sesión LAN multi-dispositivo: degrada
 * participantes a [ConnectionState] y decide los heartbeats por [HeartbeatPolicy].
 *
 * Sin sockets ni reloj de pared. El tiempo entra por parámetro `now`.
 */
class MasterSession(
    val deviceId: String,
    val epoch: Long,
    private val policy: HeartbeatPolicy = HeartbeatPolicy(),
) {
    /**
     * The LinkedHashMap keeps first-registration order for ids, labels and states, even when a
     * device registers again.
     */
    private val participants = LinkedHashMap<String, ParticipantRecord>()

    /**
     * This starts at 0, so before any recordHeartbeat the elapsed time is measured from 0, not
     * from registration.
     */
    private var lastHeartbeatMillis: Long = 0L

    /**
     * Command seq and state seq are separate counters: nextSequence first returns 0, nextStateSeq
     * first returns 1.
     */
    private var nextSeq: Long = 0L

    /** Secuencia de **estado** de la sesión; avanza con [nextStateSeq]. */
    var seq: Long = 0L
        private set

    val participantCount: Int get() = participants.size
    val participantIds: List<String> get() = participants.keys.toList()

    /** Secuenciador de comandos: reserva el seq del próximo comando del master. */
    fun nextSequence(): Long = nextSeq++

    /** Avanza y devuelve el **seq de estado** de la sesión. */
    fun nextStateSeq(): Long = ++seq

    /**
     * Registering again replaces the record, which resets lastSeen and sets lastAckedSeq back to
     * -1.
     */
    fun register(deviceId: String, label: String, nowMillis: Long) {
        participants[deviceId] = ParticipantRecord(deviceId, label, nowMillis)
    }

    fun unregister(deviceId: String) {
        participants.remove(deviceId)
    }

    fun touch(deviceId: String, nowMillis: Long) {
        // Solo se refresca a un participante registrado: un desconocido no se da de alta.
        val record = participants[deviceId] ?: return
        record.lastSeenMillis = nowMillis
    }

    fun heartbeatDue(nowMillis: Long): Boolean {
        // With no participants, no heartbeat is due however long it has been.
        if (participants.isEmpty()) return false
        return policy.shouldSend(nowMillis - lastHeartbeatMillis)
    }

    /**
     * heartbeatDue never updates this, so the caller must record each heartbeat it sends.
     */
    fun recordHeartbeat(nowMillis: Long) {
        lastHeartbeatMillis = nowMillis
    }

    /**
     * Cantidad de heartbeats que el master emitiría en [windowMillis] si revisara la política
     * cada [tickMillis] (t = 0, tick, 2·tick, … ≤ windowMillis).
     */
    fun heartbeatsIn(windowMillis: Long, tickMillis: Long): Int {
        var sent = 0
        // The simulation starts from 0 and ignores lastHeartbeatMillis. tickMillis must be > 0 or
        // the loop never ends. Window 1000 with tick 100 gives 11 checks.
        var lastSent = 0L
        var t = 0L
        while (t <= windowMillis) {
            if (policy.shouldSend(t - lastSent)) {
                sent++
                lastSent = t
            }
            t += tickMillis
        }
        return sent
    }

    /**
     * An ack from an unknown device is ignored. A lower seq overwrites a higher one.
     */
    fun recordAck(deviceId: String, seq: Long) {
        participants[deviceId]?.lastAckedSeq = seq
    }

    fun stateOf(deviceId: String, nowMillis: Long, channelOpen: Boolean = true): ConnectionState? {
        // Null means not registered, which no ConnectionState expresses.
        val record = participants[deviceId] ?: return null
        return policy.stateFor(nowMillis - record.lastSeenMillis, channelOpen)
    }

    /** Participantes que el master ve como [ConnectionState.DISCONNECTED] por heartbeat ausente. */
    fun lostParticipants(nowMillis: Long): List<String> =
        participants.values
            .filter { policy.stateFor(nowMillis - it.lastSeenMillis, channelOpen = true) == ConnectionState.DISCONNECTED }
            .map { it.deviceId }

    /** Label de cada participante registrado. */
    fun participantLabels(): Map<String, String> =
        participants.mapValues { (_, p) -> p.label }

    /**
     * Estado **derivado** de cada participante según el tiempo desde que el master lo vio por
     * última vez, degradado por [HeartbeatPolicy].
     */
    fun participantStates(nowMillis: Long): Map<String, ConnectionState> =
        participants.mapValues { (_, p) -> policy.stateFor(nowMillis - p.lastSeenMillis, channelOpen = true) }
}
