package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.BeatGrouping
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.esInicioDePulso
import dev.selvadex.domain.music.groupingAt
import dev.selvadex.domain.music.mtuPerMeasureAt
import dev.selvadex.domain.music.pulsoDeLaPosicion
import dev.selvadex.domain.music.timeSignatureAt

data class SectionEditorState(
    val songId: SongId,
    val songTitle: String,
    val history: EditorHistory<Section>,
    val baseline: Section,
    val issues: List<EditorIssue> = emptyList(),
    val feedback: EditorMessages.Feedback? = null,
) {
    /**
     * Every derived property reads history.current on each access, so none of them can go stale
     * after undo or redo.
     */
    val section: Section get() = history.current
    /**
     * Compares with equals against the baseline, so undoing back to an equal section clears the
     * dirty flag whatever the history holds.
     */
    val isDirty: Boolean get() = baseline != history.current
    val canUndo: Boolean get() = history.canUndo
    val canRedo: Boolean get() = history.canRedo

    /** Cantidad de compases; una sección abierta (duración libre) no tiene compases determinados. */
    val measureCount: Int
        get() = when (val d = history.current.duration) {
            is Duration.Measured -> d.measureCount
            is Duration.Open -> 0
        }

    /** Sección de duración libre. */
    val isOpen: Boolean get() = history.current.duration is Duration.Open

    /** Casillas (MTU) del compás. */
    fun slotsInMeasure(measureIndex: Int): Int = history.current.mtuPerMeasureAt(measureIndex)

    /** Agrupación resuelta del compás. */
    fun groupingInMeasure(measureIndex: Int): BeatGrouping = history.current.groupingAt(measureIndex)

    /** Cantidad de pulsos resuelta del compás. */
    fun pulsesInMeasure(measureIndex: Int): Int = groupingInMeasure(measureIndex).pulseCount

    /** Pulso de la casilla (1-based), o null si la casilla está fuera del compás. */
    fun pulseOfSlot(measureIndex: Int, slot: Int): Int? =
        if (slot !in 0 until slotsInMeasure(measureIndex)) null
        else groupingInMeasure(measureIndex).pulsoDeLaPosicion(slot) + 1

    /** Hay más casillas que pulsos: el grid subdivide algún pulso (ej. 16 casillas / 4 pulsos). */
    fun gridIsFinerThanPulses(measureIndex: Int): Boolean =
        pulsesInMeasure(measureIndex) < slotsInMeasure(measureIndex)

    /** La casilla abre un pulso. */
    fun slotStartsPulse(measureIndex: Int, slot: Int): Boolean =
        slot in 0 until slotsInMeasure(measureIndex) &&
            groupingInMeasure(measureIndex).esInicioDePulso(slot)

    /**
     * sortedBy is stable, so chords sharing a position keep their stored order. A measure without
     * chords gives an empty list.
     */
    fun chordsInMeasure(measureIndex: Int): List<ChordEvent> =
        history.current.chords
            .filter { it.measureIndex == measureIndex }
            .sortedBy { it.mtuInMeasure }

    /** Cantidad de cuadrados del grid según la fórmula del compás. */
    fun beatSlotsInMeasure(measureIndex: Int): Int =
        MeasureStructure
            .paraFormula(history.current.timeSignatureAt(measureIndex))
            .mtuPerMeasure

    /** Posición MTU del cuadrado tocado, o null si cae fuera del grid de la fórmula. */
    fun slotOfBeatSquare(measureIndex: Int, casilla: Int): Int? =
        casilla.takeIf { it in 0 until beatSlotsInMeasure(measureIndex) }

    /** Acordes cuya casilla cae fuera del grid válido. */
    fun chordsOutsideGrid(measureIndex: Int): List<ChordEvent> {
        // Uses the time-signature grid (beatSlotsInMeasure), not slotsInMeasure, so the two counts
        // can differ. For example, 16 squares give lastValid 15, and a chord at MTU 16 is reported
        // as outside.
        val lastValid = beatSlotsInMeasure(measureIndex) - 1
        // Only positions above the grid are caught; a negative mtuInMeasure passes this filter.
        return chordsInMeasure(measureIndex).filter { it.mtuInMeasure > lastValid }
    }

    fun hasChordsOutsideGrid(measureIndex: Int): Boolean =
        chordsOutsideGrid(measureIndex).isNotEmpty()

    companion object {
        // History and baseline start from the same section, so a fresh state is never dirty and
        // has nothing to undo.
        fun of(song: Song, section: Section): SectionEditorState =
            SectionEditorState(song.id, song.title, EditorHistory(section), baseline = section)
    }
}
