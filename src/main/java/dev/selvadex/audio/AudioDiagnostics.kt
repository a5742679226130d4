package dev.selvadex.audio

/**
 * Instantánea del motor para la capa debug.
 */
data class AudioDiagnostics(
    val running: Boolean,
    val playing: Boolean,
    val suspended: Boolean,
    val muted: Boolean,
    val focusLost: Boolean,
    val pending: Int,
    val mixed: Long,
    val writes: Long,
    /** Frames ya escritos al AudioTrack. */
    val framesToTrack: Long,
    val writeErrors: Int,
    /** Escrituras parciales. */
    val writeShort: Int,
    /** Veces que el candado estuvo ocupado. */
    val candadoOcupado: Long,
    /** Último valor devuelto por write(); negativo = error. */
    val lastWriteReturn: Int,
    val trackRebuilds: Int,
    val trackState: Int,
    val playState: Int,
    val bufferFrames: Int,
    val sampleRate: Int,
    val head: Long,
    val underruns: Int,
    val anticipationNanos: Long,
    /** Pico del último bloque con audio. */
    val lastBlockPeak: Float,
    val peakSinceStart: Float,
    val loadedCues: Int,
    val latencyNanos: Long?,
    /** Cobertura del caché de ondas de click. */
    val clickWaveforms: Int,
    val clickAccents: Int,
    val cachedTones: Int,
) {
    /**
     * Integer division truncates, so 2_500_000 ns reads as 2 ms and anything under 1 ms reads as
     * 0.
     */
    val anticipacionMs: Long get() = anticipationNanos / 1_000_000

    /** Todos los acentos ya tienen su onda cacheada. */
    val precargado: Boolean get() = clickWaveforms >= clickAccents

    /**
     * El AudioTrack está en STATE_INITIALIZED y en PLAYSTATE_PLAYING.
     */
    val pistaSonando: Boolean
        get() = trackState == android.media.AudioTrack.STATE_INITIALIZED &&
                playState == android.media.AudioTrack.PLAYSTATE_PLAYING

    /**
     * A null latency prints as "lat=-ms". Every other figure is the raw field, except
     * anticipation, which uses the truncated millisecond value.
     */
    override fun toString(): String =
        "playing=$playing pend=$pending mixed=$mixed writes=$writes frames=$framesToTrack " +
            "head=$head ant=${anticipacionMs}ms peak=$peakSinceStart under=$underruns " +
            "err=$writeErrors rebuilds=$trackRebuilds short=$writeShort candado=$candadoOcupado " +
            "state=$playState buffer=$bufferFrames cues=$loadedCues tonos=$cachedTones " +
            "ondas=$clickWaveforms/$clickAccents " +
            "lat=${latencyNanos?.let { it / 1_000_000 } ?: "-"}ms"
}
