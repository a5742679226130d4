package dev.selvadex.audio

/**
 * Un cue ya decodificado en memoria: su id, la frecuencia de muestreo del archivo y las muestras
 * mono en `[-1, 1)`.
 */
class LoadedCue(
    val id: String,
    val sampleRate: Int,
    val samples: FloatArray,
)
