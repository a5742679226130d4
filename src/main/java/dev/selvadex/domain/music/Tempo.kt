package dev.selvadex.domain.music

@JvmInline
value class Tempo private constructor(val bpm: Int) {

    override fun toString(): String = "$bpm BPM"

    companion object {
        /**
         * Crea un [Tempo] desde un BPM crudo, o null si está fuera de
         * [MIN_BPM]..[MAX_BPM] (no lanza).
         */
        fun ofOrNull(bpm: Int): Tempo? = if (bpm in MIN_BPM..MAX_BPM) Tempo(bpm) else null

        /** Igual que [ofOrNull] pero lanza si no cabe: para código donde el BPM ya está validado. */
        fun of(bpm: Int): Tempo = Tempo(bpm)

        val DEFAULT = Tempo(120)
    }

    /**
     * Every construction path, including of and DEFAULT, goes through this check and throws
     * outside 20..400 BPM; ofOrNull checks first to avoid the throw.
     */
    init {
        require(bpm in MIN_BPM..MAX_BPM) { "Tempo fuera de rango [20, 400]: $bpm" }
    }
}
