package dev.selvadex.domain.music

import dev.selvadex.domain.identity.SectionId

/**
 * Section no es simplemente un rango de compases. Es una unidad musical con identidad,
 * tipo expresivo, nombre, duración, compases internos, repeticiones, acordes y reglas locales.
 * Ejemplos: Intro, Verso 1, Coro, Final.
 */
data class Section(
    val id: SectionId,
    val kind: SectionKind,
    val name: String,
    val duration: Duration,
    val structure: MeasureStructure = MeasureStructure(),
    val repeat: RepeatSpec = RepeatSpec.NONE,
    val chords: List<ChordEvent> = emptyList(),
    val cues: List<Cue> = emptyList(),
    val tempoOverride: Tempo? = null,
    val keyOverride: Key? = null,
    val audioRef: AudioRef? = null,
    val notes: String? = null,
    val customLabel: String? = null,
) {
    init {
        // Only CUSTOM may have a blank name; displayName then relies on customLabel.
        require(name.isNotBlank() || kind == SectionKind.CUSTOM) {
            "Una seccion distinta de CUSTOM necesita nombre"
        }
        if (duration is Duration.Measured) {
            // Chord indices are zero-based: with measureCount 4, only measures 0 to 3 are valid.
            // Open durations are not checked.
            require(chords.all { it.measureIndex < duration.measureCount }) {
                "Hay un acorde fuera de la duracion de la seccion"
            }
        }
    }

    /** UI: devuelve la etiqueta operativa que debe mostrarse. */
    val displayName: String
        get() = customLabel?.takeIf { kind == SectionKind.CUSTOM && it.isNotBlank() } ?: name

    /** Una duración medida es ejecutable si tiene al menos un compás; una abierta siempre lo es. */
    val isExecutable: Boolean
        get() = when (val d = duration) {
            is Duration.Measured -> d.measureCount >= 1
            is Duration.Open -> true
        }

    /**
     * Open sections have no fixed length, so mtuLength returns null for them.
     */
    val isOpen: Boolean
        get() = duration is Duration.Open
}
