package dev.selvadex.application.port

import dev.selvadex.application.live.ScheduledClick
import dev.selvadex.domain.music.ClickAccent
import dev.selvadex.domain.music.ToneSpec

/**
 * Puerto de audio para los casos de uso de tiempo: reproducción de cues, tonos sintetizados y
 * clicks agendados. Cada plataforma lo implementa con su backend de audio.
 */
interface TimeAudio {

    /** Horizonte de agendado, en nanosegundos. Por omisión: [writtenAheadNanos]. */
    val horizonNanos: Long
        get() = writtenAheadNanos

    /** Latencia de salida medida, en nanosegundos. Por omisión: 0. */
    val outputLatencyNanos: Long
        get() = 0L

    /** Prepara la salida en frío antes de usarla. Por omisión no hace nada. */
    fun prewarm() {}

    /** Primer instante en que se puede colocar audio, en nanosegundos. Por omisión: 0. */
    val primerInstanteColocableNanos: Long
        get() = 0L

    /** Audio ya escrito por delante, en nanosegundos. Por omisión: 0. */
    val writtenAheadNanos: Long
        get() = 0L

    /** ¿La salida está avanzando de verdad? Por omisión: true. */
    fun isOutputAdvancing(): Boolean = true

    /** ¿El audio está silenciado? */
    fun isMuted(): Boolean

    /** Silencia o reactiva el audio. */
    fun setMuted(muted: Boolean)

    /** Interruptor de los cues. */
    var cuesEnabled: Boolean

    /** Interruptor del metrónomo. */
    var metronomeEnabled: Boolean

    /** Toma el backend de audio. Por omisión no hace nada. */
    fun acquire() {}

    /** Arranca la salida de audio. */
    fun start()

    /** Detiene la salida de audio. */
    fun stop()

    /** Descarta los clicks agendados que aún no han sonado. */
    fun discardScheduledClicks()

    /** Libera el backend y sus recursos. */
    @Throws(InterruptedException::class)
    fun release()

    /** Carga los sonidos en memoria; devuelve una lista de ids. */
    fun prepare(samples: List<AudioSample>): List<String>

    /** Precarga los tonos sintetizados. Por omisión no hace nada. */
    fun preload(tones: List<ToneSpec>) {}

    /** Agenda clicks sobre la línea de tiempo en curso. */
    fun scheduleClicks(clicks: List<ScheduledClick>)

    /** Reproduce un cue por su id de sonido. */
    fun playCue(sampleId: String, accent: ClickAccent = ClickAccent.NONE): AudioOutcome

    /** Reproduce un tono sintetizado. */
    fun playTone(tone: ToneSpec, accent: ClickAccent = ClickAccent.NONE): AudioOutcome
}
