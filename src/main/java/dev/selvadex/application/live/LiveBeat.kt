package dev.selvadex.application.live

/**
 * Pulso de la cuadrícula en vivo. Puede llevar varios acordes en [chordsEnElPulso].
 */
data class LiveBeat(
    val index: Int,
    /** Primera celda de su compás. */
    val isFirst: Boolean,
    val isPast: Boolean,
    val isCurrent: Boolean,
    /** Acorde que empieza sobre este pulso. Null si no. */
    val startChord: String?,
    /** Acorde que se oye en este pulso (string crudo). */
    val soundingChord: String?,
    /** Acordes que entran en este pulso, el primero al frente. Vacía cuando no entra ninguno. */
    val chordsEnElPulso: List<LiveChordStart> = emptyList(),
) {
    /**
     * Reads only startChord, not chordsEnElPulso, so a beat counts as a change exactly when
     * startChord is set. With three chords in the list, cambiosEnElPulso is 3 and cambiosOcultos
     * is 2. With an empty list, both are 0.
     */
    val isChange: Boolean
        get() = startChord != null

    /** Cuántos acordes caen en este pulso. */
    val cambiosEnElPulso: Int
        get() = chordsEnElPulso.size

    /** MTU dentro del compás en el que entra el PRIMER acorde de este pulso. */
    val startChordMtu: Int?
        get() = chordsEnElPulso.firstOrNull()?.mtuInMeasure

    /** False si el primer acorde entra a destiempo; true si no hay acordes. */
    val empiezaEnElPulso: Boolean
        get() = chordsEnElPulso.isEmpty() || chordsEnElPulso.first().entraEnElPulso

    /** Acordes del pulso aparte del primero. */
    val cambiosOcultos: Int
        get() = (chordsEnElPulso.size - 1).coerceAtLeast(0)
}
