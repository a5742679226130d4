package dev.selvadex.audio

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Cargador real de cues: decodifica PCM16 WAV de cualquier canalidad (mono, N
 * canales) a [FloatArray] mono promediando los canales. Un WAV ilegible o
 * ausente devuelve `null`.
 */
object WavCueLibrary {

    /**
     * 44 bytes is the canonical RIFF/WAVE header with one "fmt " and one "data" chunk; shorter
     * input cannot hold both.
     */
    private const val CABECERA_MINIMA = 44

    /** Carga el WAV en [path]; `null` si no existe o no es un PCM16 válido. */
    fun load(id: String, path: String): LoadedCue? {
        val file = File(path)
        if (!file.isFile || !file.canRead()) return null
        val bytes = try {
            file.readBytes()
        } catch (e: Exception) {
            return null
        }
        return load(id, bytes)
    }

    /** Decodifica [bytes] de un WAV en memoria. */
    fun load(id: String, bytes: ByteArray): LoadedCue? {
        if (bytes.size < CABECERA_MINIMA) return null
        val cabecera = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (etiqueta(bytes, 0) != "RIFF" || etiqueta(bytes, 8) != "WAVE") return null

        // Repasa los chunks: el formato del chunk "fmt " y el rango del "data".
        var sampleRate = 0
        var channels = 0
        var bitsPorMuestra = 0
        var dataOffset = -1
        var dataSize = 0
        var offset = 12
        // Each chunk is an 8-byte header (4-byte id, little-endian Int size) followed by its body;
        // unknown ids are skipped by size.
        while (offset + 8 <= bytes.size) {
            val id4 = etiqueta(bytes, offset)
            val size = cabecera.getInt(offset + 4)
            // A size field of 2^31 or more reads as negative here and is rejected.
            if (size < 0) return null
            when (id4) {
                "fmt " -> {
                    // The "fmt " body needs 16 bytes: format tag, channels, rate, byte rate, block
                    // align, bits.
                    if (offset + 8 + 16 > bytes.size) return null
                    if (cabecera.getShort(offset + 8).toInt() != 1) return null // solo PCM
                    channels = cabecera.getShort(offset + 10).toInt()
                    sampleRate = cabecera.getInt(offset + 12)
                    bitsPorMuestra = cabecera.getShort(offset + 22).toInt()
                }
                "data" -> if (dataOffset < 0) {
                    dataOffset = offset + 8
                    // Clamped to the bytes actually present, so a truncated file still decodes
                    // what it has.
                    dataSize = minOf(size, bytes.size - dataOffset)
                }
            }
            val siguiente = offset.toLong() + 8 + size + (size % 2) // padding a palabra par
            if (siguiente > bytes.size) break
            offset = siguiente.toInt()
        }
        if (dataOffset < 0 || dataSize <= 0 || channels <= 0 || sampleRate <= 0) return null
        if (bitsPorMuestra != 16) return null // solo PCM16

        // Example: 8000 data bytes, 2 channels give 2000 frames; a trailing partial frame is
        // dropped.
        val muestrasPorCanal = dataSize / 2 / channels
        if (muestrasPorCanal <= 0) return null
        val pcm = ByteBuffer.wrap(bytes, dataOffset, dataSize).order(ByteOrder.LITTLE_ENDIAN)
        val mono = FloatArray(muestrasPorCanal) { cuadro ->
            var suma = 0f
            // Samples are interleaved, so each frame reads its channels in order; dividing by
            // 32768 maps PCM16 to [-1, 1).
            repeat(channels) { suma += pcm.short / 32768f }
            suma / channels
        }
        return LoadedCue(id, sampleRate, mono)
    }

    private fun etiqueta(bytes: ByteArray, offset: Int): String =
        String(bytes, offset, 4, Charsets.US_ASCII)
}
