package dev.selvadex.network.session

/** Reloj monotónico (ms) inyectable. */
fun interface LivenessClock {
    fun nowMillis(): Long

    /**
     * Only differences between readings are meaningful. Integer division truncates, so 2_500_000
     * ns reads as 2 ms.
     */
    companion object {
        /** Reloj de producción: monotónico, inmune a cambios de hora del SO. */
        val SYSTEM = LivenessClock { System.nanoTime() / 1_000_000 }
    }
}
