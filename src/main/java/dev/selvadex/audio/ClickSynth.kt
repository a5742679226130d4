package dev.selvadex.audio

import dev.selvadex.domain.music.ClickAccent
import dev.selvadex.domain.music.ToneSpec
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Sintetiza la onda del click como un pulso percusivo (sinusoide con
 * caída muy rápida). Cada acento tiene su tono y volumen; las ondas
 * se calculan una vez y se cachean.
 */
internal object ClickSynth {

    const val SAMPLE_RATE = 48_000

    /** Duración del click en ms (pulso corto, sin cola perceptible). */
    const val DURATION_MS = 24

    /** Duración del corte final del click en ms. */
    const val RELEASE_MS = 2

    /**
     * 48_000 * 24 / 1_000 = 1_152 frames per click, at the same rate as the tone buffers.
     */
    val frameCount: Int = SAMPLE_RATE * DURATION_MS / 1_000

    /**
     * Caché de ondas, poblado perezosamente o de una sola vez con
     * [warmUp]. Tras cargarlo, un click no toca ningún cálculo ni
     * asignación: es una mezcla con un array ya existente.
     */
    private val banco = ConcurrentHashMap<ClickAccent, FloatArray>()

    /** Cuántas ondas distintas tiene el caché (para diagnóstico). */
    val computed: Int get() = banco.size

    /**
     * Onda de un acento, del caché. Solo la primera llamada calcula
     * los samples (trig); desde entonces es una lectura de mapa.
     */
    fun cached(accent: ClickAccent): FloatArray = banco.getOrPut(accent) { samplesFor(accent) }

    /** Cantidad de acentos posibles (cobertura esperada del caché). */
    val accents: Int get() = ClickAccent.entries.size

    /**
     * Calcula de una vez las ondas faltantes de todos los acentos y
     * devuelve cuántas calculó.
     */
    fun warmUp(): Int =
        ClickAccent.entries.count { accent -> banco.containsKey(accent).not().also { if (it) banco[accent] = samplesFor(accent) } }

    /** Invalida todo el caché. */
    fun clearBank() {
        // Later calls to cached() recompute each wave on first use.
        banco.clear()
    }

    private fun frequencyOf(accent: ClickAccent): Double = when (accent) {
        ClickAccent.DOWNBEAT -> 1_600.0
        ClickAccent.PULSE -> 1_200.0
        ClickAccent.SUB -> 900.0
        // El mapeo tiene que ser total.
        ClickAccent.NONE -> 900.0
    }

    private fun amplitudeOf(accent: ClickAccent): Double = when (accent) {
        ClickAccent.DOWNBEAT -> 0.85
        ClickAccent.PULSE -> 0.6
        ClickAccent.SUB -> 0.35
        ClickAccent.NONE -> 0.3
    }

    /** Pulso: seno decayendo exponencialmente con un corte parejo al final. */
    fun samplesFor(accent: ClickAccent): FloatArray {
        val frequencyHz = frequencyOf(accent)
        val amplitude = amplitudeOf(accent)
        // A 6 ms time constant leaves exp(-4) ≈ 1.8% of the level at the 24 ms end.
        val decaySeconds = 0.006
        val out = FloatArray(frameCount)
        for (frame in 0 until frameCount) {
            val time = frame.toDouble() / SAMPLE_RATE
            val envelope = exp(-time / decaySeconds)
            // Rampa de salida sobre los últimos RELEASE_MS (96 frames).
            val fade = ((frameCount - 1 - frame).toDouble() / 96).coerceIn(0.0, 1.0)
            // The sine starts at 0 and the last frame's fade is 0, so the click begins and ends at
            // exact silence. The hardcoded 96 equals RELEASE_MS at SAMPLE_RATE.
            val sample = envelope * amplitude * fade * sin(2.0 * PI * frequencyHz * time)
            out[frame] = sample.toFloat()
        }
        return out
    }

    /** Frecuencia MIDI→Hz (temperamento igual de 12 notas). */
    fun frequencyOfMidi(note: Int): Double = 2.0.pow((note - 69) / 12.0) * 440.0

    /**
     * Secuencia de notas para un [ToneSpec], en PCM mono. Cada nota
     * lleva una envolvente de 5 ms de subida y 20 ms de caída.
     *
     * Las notas se concatenan en el tiempo (no se superponen).
     */
    fun samplesFor(tone: ToneSpec): FloatArray {
        // Truncates, for example 250 ms gives 12_000 frames. An empty midiNotes list makes the
        // next line divide by zero.
        val totalFrames = SAMPLE_RATE * tone.durationMillis / 1_000
        // The remainder stays silent at the tail, for example 12_000 / 7 = 1_714 frames per note,
        // leaving 2 zero frames.
        val noteFrames = (totalFrames / tone.midiNotes.size).coerceAtLeast(1)
        val out = FloatArray(totalFrames)
        for ((noteIndex, midi) in tone.midiNotes.withIndex()) {
            val frequency = frequencyOfMidi(midi)
            val noteStart = noteIndex * noteFrames
            for (frame in 0 until noteFrames) {
                val absoluteFrame = noteStart + frame
                // With more notes than frames, each note gets 1 frame and notes past totalFrames
                // are dropped.
                if (absoluteFrame >= totalFrames) break
                // Time restarts for each note, so every note begins at phase zero with its own
                // envelope.
                val time = frame.toDouble() / SAMPLE_RATE
                // Envolvente de la nota: 5 ms de attack, 20 ms de release.
                val note = attackRelease(time, noteFrames.toDouble() / SAMPLE_RATE)
                val sample = note * 0.55 * sin(2.0 * PI * frequency * time)
                out[absoluteFrame] = sample.toFloat()
            }
        }
        return out
    }

    /**
     * Linear ramps over 240 frames up and 960 down. For t = 0.09 s in a 0.1 s note the gain is
     * 0.5. In notes under 25 ms the attack branch wins its first 5 ms.
     */
    private fun attackRelease(t: Double, duration: Double): Double = when {
        t < 0.005 -> t / 0.005
        t > duration - 0.020 -> ((duration - t) / 0.020).coerceAtLeast(0.0)
        else -> 1.0
    }
}
