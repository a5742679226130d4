package dev.selvadex.application.session

import dev.selvadex.domain.ports.MonotonicTimeSource
import kotlin.math.abs

/**
 * Estima el desfase entre el reloj local y el del master a partir de sondas ping/pong
 * (cuatro marcas de tiempo). Las muestras con R por encima de [maxUsableRoundTripNanos]
 * se descartan; de las que quedan se usa la de menor R, y con suficientes se estima la deriva.
 */
class SessionClock(
    private val timeSource: MonotonicTimeSource,
    private val capacity: Int = DEFAULT_CAPACITY,
    private val maxUsableRoundTripNanos: Long = DEFAULT_MAX_ROUND_TRIP_NANOS,
) {
    companion object {
        const val DEFAULT_CAPACITY = 8

        /** Muestras necesarias para considerar el reloj asentado (acotado por la capacidad). */
        const val SETTLED_SAMPLES = 3

        /** R máximo por defecto de una muestra aprovechable: 120 ms. */
        const val DEFAULT_MAX_ROUND_TRIP_NANOS = 120_000_000L

        /** Cota de plausibilidad de la deriva: por encima se descarta la estimación. */
        const val MAX_PLAUSIBLE_DRIFT_NANOS_PER_SECOND = 100_000.0

        /** Debajo de esto ni se intenta: una regresión de dos puntos ajusta siempre perfecto. */
        private const val MIN_SAMPLES_FOR_DRIFT = 3

        /** Separación mínima entre la primera y la última muestra para estimar la deriva. */
        private const val MIN_SPAN_NANOS_FOR_DRIFT = 1_000_000_000L
    }

    /** Una sonda completa: cuatro marcas de tiempo. */
    data class Sample(
        /** t1: enviada (reloj local). */
        val t1: Long,
        /** t2: recibida (reloj del master). */
        val t2: Long,
        /** t3: respondida (reloj del master). */
        val t3: Long,
        /** t4: recibida (reloj local). */
        val t4: Long) {

        /**
         * Round trip minus the master's hold time: t1=0, t2=50, t3=60, t4=100 gives R=90 and
         * offset ((50)+(60-100))/2=5.
         */
        val roundTripNanos: Long get() = t4 - t1 - (t3 - t2)

        /** Lo que sumado al reloj local da el del master en ese instante. */
        val offsetNanos: Long get() = ((t2 - t1) + (t3 - t4)) / 2

        /** Coherente: la respuesta no llegó antes del envío y el R no es negativo. */
        val isUsable: Boolean get() = t4 >= t1 && roundTripNanos >= 0L
    }

    private val samples = ArrayDeque<Sample>()

    /**
     * Capped by capacity; with capacity below 3 the clock could otherwise never settle.
     */
    private val settledSamples = minOf(capacity, SETTLED_SAMPLES)

    /** Muestras rechazadas por exceder el R máximo o ser incoherentes. */
    var discarded: Long = 0
        private set

    /** Total de sondas enviadas en la sesión. */
    var pings: Long = 0
        private set

    /** Total de respuestas recibidas en la sesión. */
    var pongs: Long = 0
        private set

    /**
     * True after one accepted sample; isSettled needs more.
     */
    val isReady: Boolean get() = samples.isNotEmpty()

    val sampleCount: Int get() = samples.size

    /** La de menor R. */
    val bestSample: Sample?
        get() {
            var best: Sample? = null
            for (sample in samples) {
                val current = best
                // Strict comparison: on equal R the older kept sample wins.
                if (current == null || sample.roundTripNanos < current.roundTripNanos) {
                    best = sample
                }
            }
            return best
        }

    /** R de la mejor muestra. */
    val roundTripNanos: Long?
        get() = bestSample?.roundTripNanos

    /** La mitad del R mínimo. */
    val uncertaintyNanos: Long? get() = roundTripNanos?.div(2)

    /** Devuelve t1, el instante local de envío de la sonda. */
    fun pingSent(): Long {
        val t1 = timeSource.nanoTime()
        pings++
        return t1
    }

    /**
     * Registra una respuesta. Descarta las muestras incoherentes o con R por encima de la cota;
     * conserva sólo las últimas [capacity].
     */
    fun pongReceived(t1: Long, t2: Long, t3: Long, t4: Long = timeSource.nanoTime()): Sample? {
        pongs++
        val sample = Sample(t1, t2, t3, t4)
        // Rejected probes still count as pongs but never enter the buffer.
        if (!sample.isUsable || sample.roundTripNanos > maxUsableRoundTripNanos) {
            discarded++
            return null
        }
        samples.addLast(sample)
        // Drops the oldest so only the latest capacity samples remain.
        while (samples.size > capacity) {
            samples.removeFirst()
        }
        return sample
    }

    /**
     * Desfase de la mejor muestra; si hay deriva estimada, extrapolado al instante actual.
     */
    val offsetNanos: Long?
        get() {
            var best = bestSample ?: return null
            val slope = driftNanosPerSecond
            if (slope != null) {
                // Extrapolates from the best sample's arrival to now: 50 ns/s over 2 s adds 100
                // ns.
                val elapsed = timeSource.nanoTime() - best.t4
                return best.offsetNanos + (slope * elapsed / 1e9).toLong()
            }
            return best.offsetNanos
        }

    /**
     * Pendiente del desfase frente a t4 por mínimos cuadrados, en nanos por segundo;
     * `null` si hay pocas muestras, poca separación o la pendiente no es plausible.
     */
    val driftNanosPerSecond: Double?
        get() {
            val count = samples.size
            // Three samples minimum; two points always fit exactly.
            if (count < MIN_SAMPLES_FOR_DRIFT) {
                return null
            }
            val first = samples.first()
            // Oldest to newest t4 must span at least one second.
            if (samples.last().t4 - first.t4 < MIN_SPAN_NANOS_FOR_DRIFT) {
                return null
            }
            // x relativa al primer t4.
            val origin = first.t4
            var sx = 0.0
            var sy = 0.0
            var sxx = 0.0
            var sxy = 0.0
            for (sample in samples) {
                val x = (sample.t4 - origin).toDouble()
                val y = sample.offsetNanos.toDouble()
                sx += x
                sy += y
                sxx += x * x
                sxy += x * y
            }
            // Zero when every x is equal; the check avoids dividing by zero.
            val denominator = count * sxx - sx * sx
            if (denominator <= 0.0) {
                return null
            }
            // Slope comes out in ns per ns; times 1e9 gives ns per second.
            val slope = (count * sxy - sx * sy) / denominator * 1e9
            // Above 100,000 ns/s (100 ppm) the fit is dropped and offsetNanos uses the best sample
            // unextrapolated.
            if (abs(slope) > MAX_PLAUSIBLE_DRIFT_NANOS_PER_SECOND) {
                return null
            }
            return slope
        }

    /** Conversiones vía offsetNanos: heredan la extrapolación. */
    fun masterToLocal(masterNanos: Long): Long? {
        val offset = offsetNanos ?: return null
        // The offset maps local to master, so subtracting maps back.
        return masterNanos - offset
    }

    fun localToMaster(localNanos: Long): Long? {
        val offset = offsetNanos ?: return null
        return localNanos + offset
    }

    val isSettled: Boolean get() = samples.size >= settledSamples

    /**
     * Capacity and the R bound are kept; samples and counters start over.
     */
    fun reset() {
        samples.clear()
        discarded = 0
        pings = 0
        pongs = 0
    }

    /** Resumen legible para el log. */
    fun report(): String {
        val best = bestSample
        if (best == null) {
            return "reloj sin referencia (sondas=$pings respuestas=$pongs)"
        }
        val offsetMs = best.offsetNanos / 1e6
        val roundTripMs = best.roundTripNanos / 1e6
        val drift = driftNanosPerSecond
        // ns per second divided by 1000 is ppm: 20,000 ns/s prints 20.0 ppm.
        val driftText = if (drift != null) {
            " deriva=%.1f ppm".format(drift / 1000.0)
        } else {
            ""
        }
        return "desfase=%.2f ms rtt=%.2f ms muestras=%d descartadas=%d%s".format(
            offsetMs, roundTripMs, samples.size, discarded, driftText)
    }
}
