package dev.selvadex.app.update

/** Donde se guarda cuándo fue la última comprobación. */
interface MemoriaDeComprobaciones {
    /**
     * Milliseconds; the preferences implementation returns 0 before any value is saved.
     */
    fun ultimaComprobacionMs(): Long
    fun guardarUltimaComprobacionMs(ms: Long)
}
