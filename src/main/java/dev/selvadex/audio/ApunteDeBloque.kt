package dev.selvadex.audio

/**
 * Apunte de un bloque de audio: lo necesario para explicar un bloque **después** de oírlo.
 *
 * @param bloque ordinal del bloque.
 * @param ticNanos instante del bloque, en nanosegundos.
 * @param headAntes cursor de reproducción al entrar al bloque.
 * @param blockStartNanos dónde empieza el bloque, en nanosegundos.
 * @param duracionDelBloqueNanos cuánto dura el bloque.
 * @param pistaEstado estado de la pista en ese momento.
 * @param pistaPlayState estado de reproducción de la pista en ese momento.
 * @param bufferFrames tamaño del búfer, en frames.
 * @param underruns underruns acumulados.
 * @param framesPedidos frames que el bloque necesitaba.
 * @param picoPcm mayor intensidad PCM del bloque.
 * @param checksumPcm suma de comprobación de las muestras PCM del bloque.
 * @param eventosDelBloque los eventos que caen dentro del bloque.
 */
internal class ApunteDeBloque(
    val bloque: Long,
    val ticNanos: Long,
    val headAntes: Long,
    val blockStartNanos: Long,
    val duracionDelBloqueNanos: Long,
    val pistaEstado: Int,
    val pistaPlayState: Int,
    val bufferFrames: Int,
    val underruns: Int,
    val framesPedidos: Int,
    val picoPcm: Int,
    val checksumPcm: Int,
    val eventosDelBloque: List<EventoEnBloque>,
) {
    /** Vueltas que dio el bloque. */
    var vueltas: Int = 0

    /** Frames acumulados entre todas las vueltas. */
    var framesEscritos: Int = 0

    /** Lo que devolvió cada `write`. */
    val tiemposDeWrite: MutableList<Int> = ArrayList(4)

    /** `true` si el bloque quedó sin completar. */
    var abandonado: Boolean = false

    /** Frames que el bloque no llegó a escribir. */
    var framesAbandonados: Int = 0

    /** `true` si el bloque se abandonó tras un `write` en cero. */
    var abandonoTrasCero: Boolean = false

    /** Duración real del render del bloque. */
    var duracionNanos: Long = 0L

    /** Nada llegó a escribirse. */
    val sinEscribirNada: Boolean get() = framesEscritos == 0

    /** El bloque recibió algún `write` en cero. */
    val huboCero: Boolean get() = tiemposDeWrite.any { it == 0 }

    /** Los eventos que **no sonaron**, porque su frame nunca se escribió. */
    val eventosNoEscritos: List<EventoEnBloque>
        get() = if (!abandonado) emptyList()
                else eventosDelBloque.filter { it.offsetEnMuestras >= framesEscritos }

    /**
     * Nanosecond fields are printed as fractional milliseconds, e.g. ticNanos 2_500_000 shows as
     * "t=2.5ms". framesAbandonados appears under the label "sinEscribir". Each event is printed as
     * "(offset,pico=value)", joined by commas, after the event count.
     */
    override fun toString(): String =
        "bloque=$bloque t=${ticNanos / 1_000_000.0}ms head=$headAntes blockStart=${blockStartNanos / 1_000_000.0}ms picoPcm=$picoPcm pedidos=$framesPedidos escritos=$framesEscritos vueltas=$vueltas write=$tiemposDeWrite abandonado=$abandonado sinEscribir=$framesAbandonados trasCero=$abandonoTrasCero eventos=${eventosDelBloque.size} ${eventosDelBloque.joinToString(",") { "(${it.offsetEnMuestras},pico=${it.pico})" }}"
}
