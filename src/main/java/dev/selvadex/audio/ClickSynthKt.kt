@file:JvmName("ClickSynthKt")

package dev.selvadex.audio

/**
 * Suma la onda del click en [target] desde su frame de inicio
 * (clampeado al inicio del bloque; si se pasa del final, corta).
 * Mezcla con clamp a [-1, 1].
 */
internal fun mixInto(target: FloatArray, source: FloatArray, offset: Int, gain: Double = 1.0) {
    if (offset >= target.size) return
    // A negative offset still mixes from source sample 0, not from the matching tail of the
    // source.
    val start = offset.coerceAtLeast(0)
    mixSegment(
        target,
        targetOffset = start,
        source,
        sourceOffset = 0,
        count = target.size - start,
        gain = gain,
    )
}

/**
 * Mezcla una ventana contigua de [source] en [target].
 *
 * No invoca ningún callback por muestra y evita allocations dentro del bucle.
 */
internal fun mixSegment(
    target: FloatArray,
    targetOffset: Int,
    source: FloatArray,
    sourceOffset: Int,
    count: Int,
    gain: Double = 1.0,
) {
    if (targetOffset >= target.size || sourceOffset >= source.size || count <= 0) return

    val safeTargetStart = targetOffset.coerceAtLeast(0)
    val safeSourceStart = sourceOffset.coerceAtLeast(0)
    // Taking the smallest of the three counts keeps both arrays within bounds.
    val writable = minOf(
        count,
        target.size - safeTargetStart,
        source.size - safeSourceStart,
    )

    for (index in 0 until writable) {
        val target_index = safeTargetStart + index
        val source_index = safeSourceStart + index
        // Hard clipping on every sample, so 0.85 + 0.6 stores 1.0.
        target[target_index] = (target[target_index] + (source[source_index] * gain).toFloat())
            .coerceIn(-1f, 1f)
    }
}

/** Convierte PCM float a PCM de 16 bits. */
internal fun toPcm16(samples: FloatArray, out: ShortArray, count: Int = samples.size) {
    val writable = minOf(count, samples.size, out.size)
    for (index in 0 until writable) {
        // Full scale maps to ±32767, so -32768 is never produced, and toInt truncates toward zero.
        out[index] = (samples[index].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
    }
}
