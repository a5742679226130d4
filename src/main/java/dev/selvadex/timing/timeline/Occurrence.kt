package dev.selvadex.timing.timeline

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TempoUnit
import dev.selvadex.domain.music.Transition
import dev.selvadex.domain.music.resolveWinningCue

/**
 * Una aparición absoluta de una sección dentro de la Timeline.
 *
 * @property index posición de la aparición (no negativa).
 * @property sectionId id de la sección que aparece.
 * @property sourceSongId tema fuente de la sección.
 * @property measureCount compases asignados, o `null` si no se conocen.
 * @property startOffset offset absoluto (MTUs) desde el inicio de la Timeline.
 * @property mtuLength duración total en MTUs. `null` si la occurrence es abierta.
 * @property subdivisions subdivisiones por tiempo.
 * @property mtuPerMeasureFirst MTUs del primer compás.
 * @property cues las Cues de esta aparición. Vacía si no hay ninguna.
 * @property transition la transición de la aparición. Por defecto [Transition.Direct].
 */
data class Occurrence(
    val index: Int,
    val sectionId: SectionId,
    val sectionKind: SectionKind,
    val sectionName: String,
    val sourceSongId: SongId,
    val measureCount: Int?,
    val startOffset: Int,
    val mtuLength: Int?,
    val subdivisions: Int,
    val mtuPerMeasureFirst: Int,
    val tempoUnit: TempoUnit = TempoUnit.QUARTER,
    val cues: List<Cue>,
    val transition: Transition = Transition.Direct,
) {
    /**
     * Only index, startOffset and mtuLength are checked here; measureCount, subdivisions and
     * mtuPerMeasureFirst accept any value.
     */
    init {
        require(index >= 0) { "index negativo: $index" }
        require(startOffset >= 0) { "startOffset negativo: $startOffset" }
        // Null means open, so endOffset is null too. Zero is accepted: startOffset 960 with
        // mtuLength 0 gives endOffset 960, an empty span; with 480 it gives 1440, exclusive.
        require(mtuLength == null || mtuLength >= 0) { "mtuLength negativo: $mtuLength" }
    }

    /** Offset (exclusivo) donde termina esta aparición. `null` si la occurrence es abierta. */
    val endOffset: Int?
        get() = mtuLength?.let { startOffset + it }

    /** `true` si la occurrence no tiene duración fijada. */
    val isOpen: Boolean get() = mtuLength == null

    /** La Cue ganadora resuelta a partir de [cues]. */
    val winningCue: Cue? get() = resolveWinningCue(cues)
}
