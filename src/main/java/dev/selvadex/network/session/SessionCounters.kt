/*
 * Keeps a session's running totals and per-type tallies of sent and received messages, and renders
 * them as text. countSent and countReceived raise the overall total and that type's entry
 * together, so each map's values sum to its total unless a field is assigned directly.
 */
package dev.selvadex.network.session

/** Contadores acumulados de la sesión (totales y por tipo de mensaje). */
data class SessionCounters(
    var sent: Long = 0,
    var received: Long = 0,
    var joinsRequested: Long = 0,
    var joinsAccepted: Long = 0,
    var joinsRejected: Long = 0,
    var repertoireTransfers: Long = 0,
    var repertoireVerified: Long = 0,
    var repertoireRefused: Long = 0,
    var commandsApplied: Long = 0,
    var commandsPropagated: Long = 0,
    var duplicatesIgnored: Long = 0,
    var staleIgnored: Long = 0,
    var reconnections: Long = 0,
    val sentByType: MutableMap<String, Long> = mutableMapOf(),
    val receivedByType: MutableMap<String, Long> = mutableMapOf(),
) {
    /**
     * A type seen for the first time starts from 0, so two calls with "join" leave
     * sentByType["join"] at 2 and add 2 to sent.
     */
    fun countSent(type: String) {
        sent++
        sentByType[type] = (sentByType[type] ?: 0) + 1
    }

    fun countReceived(type: String) {
        received++
        receivedByType[type] = (receivedByType[type] ?: 0) + 1
    }

    fun summary(): String =
        "enviados=$sent recibidos=$received entradas=$joinsRequested " +
            "aceptadas=$joinsAccepted rechazadas=$joinsRejected " +
            "transferencias=$repertoireTransfers verificados=$repertoireVerified " +
            "rechazos=$repertoireRefused comandos=$commandsApplied " +
            "duplicados=$duplicatesIgnored reconexiones=$reconnections"

    fun breakdown(): String {
        val out = buildString {
            append("enviados: ")
            // An empty map joins to an empty string, which ifBlank replaces with "(ninguno)". The
            // default mutableMapOf keeps insertion order, so types print in the order they were
            // first counted.
            append(sentByType.entries.joinToString(" ") { "${it.key}=${it.value}" }.ifBlank { "(ninguno)" })
            append(" · recibidos: ")
            append(receivedByType.entries.joinToString(" ") { "${it.key}=${it.value}" }.ifBlank { "(ninguno)" })
        }
        return out
    }
}
