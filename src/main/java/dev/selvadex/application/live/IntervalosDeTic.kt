/*
 * Records the time between consecutive anotar calls, read from an injectable nanosecond clock that
 * is System.nanoTime by default. Each interval updates lifetime figures (count, maximum, counts
 * over 30, 60 and 100 ms, and a per-millisecond histogram). It also updates a window count and
 * maximum, which cerrarIntervalo returns and clears. p99Millis reads the histogram, linea formats
 * the lifetime figures, and reiniciar clears everything, including the previous instant.
 */
package dev.selvadex.application.live

/**
 * Intervalos entre llamadas consecutivas a [anotar], en un histograma fijo por milisegundo: no retiene
 * muestras por tic.
 */
class IntervalosDeTic(private val ahora: () -> Long = { System.nanoTime() }) {
    private val cubos = IntArray(CUBOS)
    private var anterior = 0L
    private var total = 0L
    private var maxNanos = 0L
    private var sobre30 = 0L
    private var sobre60 = 0L
    private var sobre100 = 0L
    private var totalDelIntervalo = 0L
    private var maxDelIntervalo = 0L

    fun anotar() {
        val instante = ahora()
        val previo = anterior
        // Zero means there was no earlier call, so the first anotar after construction or
        // reiniciar only sets the baseline.
        if (previo != 0L) {
            val intervalo = instante - previo
            // Negative differences are dropped without being counted.
            if (intervalo >= 0) registrar(intervalo)
        }
        anterior = instante
    }

    private fun registrar(intervalo: Long) {
        total++
        totalDelIntervalo++
        if (intervalo > maxNanos) maxNanos = intervalo
        if (intervalo > maxDelIntervalo) maxDelIntervalo = intervalo
        // Floors to whole milliseconds, so 2.7 ms goes to bucket 2, and 1024 ms or more all land
        // in bucket PARED.
        val cubo = ((intervalo / NANOS_POR_MILI).toInt()).coerceAtMost(PARED)
        cubos[cubo]++
        if (intervalo > UMBRAL_30) sobre30++
        if (intervalo > UMBRAL_60) sobre60++
        if (intervalo > UMBRAL_100) sobre100++
    }

    /** Percentil 99 al borde del milisegundo que sirve de cubo, o [PARED] si desborda. */
    fun p99Millis(): Int {
        if (total == 0L) return 0
        // Rounds 99% of the count up, so a total of 200 gives 198 and a total of 1 gives 1.
        val meta = (total * 99 + 99) / 100
        var acumulado = 0L
        for (cubo in cubos.indices) {
            acumulado += cubos[cubo]
            // Returns the lower millisecond edge of the first bucket where the running count
            // reaches meta.
            if (acumulado >= meta) return cubo
        }
        return PARED
    }

    fun linea(): String =
        "n=$total max=${decimasDeMilisegundo(maxNanos)}ms p99<=${p99Millis()}ms " +
            "sup30=$sobre30 sup60=$sobre60 sup100=$sobre100"

    /** Devuelve el total y el maximo desde el ultimo cierre y los pone a cero. */
    fun cerrarIntervalo(): Intervalo {
        val resumen = Intervalo(totalDelIntervalo, maxDelIntervalo)
        totalDelIntervalo = 0L
        maxDelIntervalo = 0L
        return resumen
    }

    fun reiniciar() {
        cubos.fill(0)
        anterior = 0L
        total = 0L
        maxNanos = 0L
        sobre30 = 0L
        sobre60 = 0L
        sobre100 = 0L
        totalDelIntervalo = 0L
        maxDelIntervalo = 0L
    }

    data class Intervalo(val total: Long, val maxNanos: Long)

    private companion object {
        const val PARED = 1024
        const val CUBOS = PARED + 1
        const val NANOS_POR_MILI = 1_000_000L
        const val UMBRAL_30 = 30_000_000L
        const val UMBRAL_60 = 60_000_000L
        const val UMBRAL_100 = 100_000_000L
    }
}
