/*
 * Tallies LAN session traffic: countSent and countReceived raise a total and its per-type entry
 * together, callers bump the other public counters directly, and summary and breakdown render them
 * as text. The per-type maps are not constructor properties, so equals, hashCode and copy ignore
 * them, and a copy starts with empty maps.
 */
package dev.selvadex.network.protocol

/**
 * Contadores locales de la sesión LAN.
 */
data class SessionCounters(
    var sent: Long = 0,
    var received: Long = 0,
    var duplicatesIgnored: Long = 0,
    var staleIgnored: Long = 0,
    var unknownIgnored: Long = 0,
    var rejected: Long = 0,
    var reconnections: Long = 0,
    var appliedCommands: Long = 0,
) {
    private val sentMap = mutableMapOf<String, Long>()
    private val receivedMap = mutableMapOf<String, Long>()

    /**
     * Returns the live backing map, so readers see later counts.
     */
    val sentByType: Map<String, Long> get() = sentMap
    val receivedByType: Map<String, Long> get() = receivedMap

    /**
     * For example, two calls with "ACK" leave sent at 2 and sentByType["ACK"] at 2.
     */
    fun countSent(type: String) {
        sent++
        sentMap[type] = (sentMap[type] ?: 0L) + 1
    }

    fun countReceived(type: String) {
        received++
        receivedMap[type] = (receivedMap[type] ?: 0L) + 1
    }

    /** Resumen corto de los contadores principales. */
    fun summary(): String =
        "enviados=$sent recibidos=$received duplicados=$duplicatesIgnored antiguos=$staleIgnored " +
            "desconocidos=$unknownIgnored rechazados=$rejected comandos=$appliedCommands reconexiones=$reconnections"

    /** Resumen con el detalle por tipo de mensaje. */
    fun breakdown(): String {
        val out = sentMap.entries.joinToString(" ") { "${it.key}=${it.value}" }
        val inb = receivedMap.entries.joinToString(" ") { "${it.key}=${it.value}" }
        // An empty map joins to "", so "(ninguno)" is shown instead.
        return "enviados: ${out.ifBlank { "(ninguno)" }} · recibidos: ${inb.ifBlank { "(ninguno)" }}"
    }
}
