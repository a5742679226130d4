package dev.selvadex.application.live

/**
 * Snapshot del estado actual del motor.
 */
data class MetronomeDiagnostics(
    /** Total de clicks programados (acentos incluidos). */
    val programados: Long = 0,
    /** Cuántos se programaron tarde. */
    val tarde: Long = 0,
    /** Reanclas de la rejilla. */
    val reanclas: Long = 0,
    /** Cuántos se descartaron. */
    val descartes: Long = 0,
    /** Cuántos se programaron sin margen suficiente. */
    val sinMargen: Long = 0,
    /** Margen mínimo medido, en ns. -1 mientras no se haya leído. */
    val margenMotorNanos: Long = -1L,
    /** Antelación programada mínima observada (at − now), en ns. */
    val antelacionMinimaNanos: Long = 0L,
    /** Antelación programada máxima observada (at − now), en ns. */
    val antelacionMaximaNanos: Long = 0L,
    /**
     * Máximo desajuste absoluto observado entre el instante programado y
     * la rejilla exacta `PeriodoMtu * delta`, en ns.
     */
    val errorDeRejillaMaximoNanos: Long = 0L,
    /** Ventana de programación, en MTU. */
    val ventanaMtu: Int = 0,
    /** Origen de la rejilla, en ns. */
    val origenRejillaNanos: Long = 0L,
    /** Primer acento programado. */
    val primerAcento: String = "",
    /** Desplazamiento del primer acento; -1 si no hay. */
    val primerDesplazamiento: Int = -1,
    /** Instante (ns) en el que quedó programado el primer click. */
    val primerAtNanos: Long = 0L,
    /** Decisión de anclaje tomada para el primer click. */
    val primerDecision: String = "",
) {
    /**
     * Builds a one-line key=value summary of every field, in a fixed order.
     */
    fun resumen(): String {
        // Integer division would print the -1 sentinel as 0ms, the same as a measured zero margin,
        // so it gets its own label.
        val margen = if (margenMotorNanos < 0) {
            "sin-leer"
        } else {
            "${margenMotorNanos / 1_000_000}ms"
        }
        // Nanosecond fields become whole milliseconds by truncation, e.g. 2_999_999 ns prints as
        // 2ms. The grid error stays in ns because any value under 1 ms would print as 0.
        return "clicks=$programados tarde=$tarde sinMargen=$sinMargen " +
            "reanclas=$reanclas descartes=$descartes margenMotor=$margen " +
            "antelacion=${antelacionMinimaNanos / 1_000_000}.." +
            "${antelacionMaximaNanos / 1_000_000}ms errorRejilla=${errorDeRejillaMaximoNanos}ns " +
            "ventana=${ventanaMtu}mtu origenRejilla=${origenRejillaNanos}ns primerAcento=$primerAcento " +
            "primerDesplazamiento=$primerDesplazamiento primerAt=${primerAtNanos}ns " +
            "primerDecision=$primerDecision"
    }
}
