/*
 * Drives AudioTrackTimeAudio under Robolectric and reads back, through a ShadowAudioTrack
 * listener, every byte the output thread writes. One test decodes that capture as little-endian
 * PCM16 and compares it against ClickSynth samples and a prepared WAV. Another uses the alEscribir
 * hook to hold the writer inside a block write while the output is stopped and restarted. Every
 * test releases the audio and unregisters the listener in soltar.
 */
package dev.selvadex.audio

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.live.ScheduledClick
import dev.selvadex.application.port.AudioSample
import dev.selvadex.domain.music.ClickAccent
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioTrack

/** La salida sobre AudioTrack: lo que escribe se lee de vuelta en la sombra de Robolectric. */
@RunWith(AndroidJUnit4::class)
class AudioTrackTimeAudioTest {

    /**
     * The listener writes here on the output thread and pcm() reads it on the test thread, so both
     * sides lock on it.
     */
    private val escrito = ByteArrayOutputStream()
    /** Corre en el hilo de salida, dentro de la escritura de un bloque. */
    @Volatile private var alEscribir: (() -> Unit)? = null
    /**
     * The bytes are stored before the hook runs, so a block held by the hook has already been
     * captured.
     */
    private val oyente = ShadowAudioTrack.OnAudioDataWrittenListener { _, datos, _ ->
        synchronized(escrito) { escrito.write(datos) }
        alEscribir?.invoke()
    }
    private val audio = AudioTrackTimeAudio(ApplicationProvider.getApplicationContext())

    init {
        // The listener is registered through a class-level call, so soltar must remove it or it
        // would stay attached after this instance.
        ShadowAudioTrack.addAudioDataListener(oyente)
    }

    @After
    fun soltar() {
        // The output is released before the listener is removed.
        audio.release()
        ShadowAudioTrack.removeAudioDataListener(oyente)
    }

    /** Lo escrito en la pista, como muestras PCM16. */
    private fun pcm(): ShortArray {
        val bytes = synchronized(escrito) { escrito.toByteArray() }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(buffer.remaining()).also { buffer.get(it) }
    }

    private fun pcm16(muestras: FloatArray): ShortArray = ShortArray(muestras.size).also { toPcm16(muestras, it) }

    @Test
    fun scheduledClicksAreWrittenAtTheirInstants() {
        audio.acquire()
        audio.start()
        // The first click is scheduled 100 ms ahead and the second 500 ms after it. The 900 ms
        // sleep covers both of them before stop.
        val t0 = System.nanoTime() + 100_000_000L
        audio.scheduleClicks(
            listOf(ScheduledClick(t0, ClickAccent.DOWNBEAT, 0, 0), ScheduledClick(t0 + 500_000_000L, ClickAccent.PULSE, 0, 4)),
        )
        Thread.sleep(900)
        audio.stop()

        val pcm = pcm()
        val downbeat = pcm16(ClickSynth.samplesFor(ClickAccent.DOWNBEAT))
        val pulse = pcm16(ClickSynth.samplesFor(ClickAccent.PULSE))
        // Each click starts at zero, so its onset is the frame before its first non-zero sample.
        val primero = pcm.indexOfFirst { it.toInt() != 0 } - 1
        // The search starts past the first click's length, so it finds the second click's onset
        // and not the tail of the first.
        val segundo = (primero + downbeat.size until pcm.size).first { pcm[it].toInt() != 0 } - 1
        assertEquals(downbeat.toList(), pcm.copyOfRange(primero, primero + downbeat.size).toList())
        assertEquals(pulse.toList(), pcm.copyOfRange(segundo, segundo + pulse.size).toList())
        // 500 ms apart at 48 kHz.
        assertEquals(24_000.0, (segundo - primero).toDouble(), 1.0)
    }

    @Test
    fun aRestartDuringABlockWriteStartsTheOutputClockAfresh() {
        audio.start()
        // The 300 ms wait lets the writer run before the hook is installed.
        Thread.sleep(300)
        val dentro = CountDownLatch(1)
        val seguir = CountDownLatch(1)
        // The hook clears itself, so only the next block blocks. It waits at most 2 s, so the test
        // cannot hang.
        alEscribir = {
            alEscribir = null
            dentro.countDown()
            seguir.await(2, TimeUnit.SECONDS)
        }
        assertTrue(dentro.await(2, TimeUnit.SECONDS))
        // stop and start run while the writer is held inside its block.
        audio.stop()
        audio.start()
        seguir.countDown()
        Thread.sleep(100)
        // The writer keeps its 30 ms lead over the new start, not the frames written before it.
        assertTrue(audio.writtenAheadNanos < 100_000_000L)
    }

    @Test
    fun preparedCueSoundsAndAnUnloadableOneIsReportedAsFailed() {
        val wav = File.createTempFile("guia", ".wav").apply {
            deleteOnExit()
            // The file holds 480 samples of 16384.
            writeBytes(wavMono16(ShortArray(480) { 16_384 }))
        }
        // A streamed WAV leaves the largest size in its data chunk; what it holds still loads.
        val enVivo = File.createTempFile("vivo", ".wav").apply {
            deleteOnExit()
            // Offset 40 is the data chunk's size field in the 44-byte header written by wavMono16.
            writeBytes(wavMono16(ShortArray(480) { 16_384 }).also { ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN).putInt(40, Int.MAX_VALUE) })
        }
        val fallidos = audio.prepare(
            listOf(
                AudioSample("coro", wav.path), AudioSample("falta", "/no/existe.wav"), AudioSample("vacio", " "),
                AudioSample("vivo", enVivo.path),
            ),
        )
        // Only the missing file and the blank path fail. The WAV with the oversized data size
        // still loads.
        assertEquals(listOf("falta", "vacio"), fallidos)

        audio.start()
        assertTrue(audio.playCue("coro").played)
        assertFalse(audio.playCue("falta").played)
        Thread.sleep(300)
        audio.stop()

        val pcm = pcm()
        val inicio = pcm.indexOfFirst { it.toInt() != 0 }
        // The expected value is 0.5 × 32767 truncated, which gives 16383.
        assertEquals(List(480) { (0.5f * Short.MAX_VALUE).toInt().toShort() }, pcm.copyOfRange(inicio, inicio + 480).toList())
        // After the 480 samples only zeros follow, because "falta" did not play.
        assertTrue(pcm.drop(inicio + 480).all { it.toInt() == 0 })
    }

    /** Un WAV PCM16 mono a 48 kHz con [muestras]. */
    private fun wavMono16(muestras: ShortArray): ByteArray {
        // The size in bytes, two per sample, so 480 samples take 960 bytes.
        val datos = muestras.size * 2
        return ByteBuffer.allocate(44 + datos).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + datos); put("WAVE".toByteArray())
            // In order: the fmt chunk size 16, format 1, 1 channel, 48000 Hz, and a byte rate of
            // 96000, which is 48000 × 2.
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(48_000); putInt(96_000)
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(datos)
            muestras.forEach { putShort(it) }
        }.array()
    }
}
