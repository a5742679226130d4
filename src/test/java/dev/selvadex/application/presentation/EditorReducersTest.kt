/*
 * Drives the song, section, medley and concert reducers as pure steps. Each reduce call takes a
 * state, an event and an id generator, and returns the next state. A refused event returns a state
 * whose history is the very same object, along with an error feedback, so it leaves nothing to
 * undo. Undo, Redo and Revert work on that recorded history, and EditorRebase merges a pending
 * edit onto a state freshly loaded from disk.
 */
package dev.selvadex.application.presentation

import dev.selvadex.application.usecase.EditorRebase
import dev.selvadex.data.adapters.UuidIdGenerator
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The four editor reducers (song, section, medley, concert), as the editors' view models drive them. */
class EditorReducersTest {

    /**
     * DuplicateSection draws fresh ids from this generator, so the duplicate test checks only that
     * the new id differs and never expects a fixed value.
     */
    private val ids = UuidIdGenerator()

    /**
     * The label comes from kind.defaultLabel, and the name assertions below rely on it giving
     * "Intro", "Coro" and "Puente".
     */
    private fun section(id: String, kind: SectionKind, measures: Int = 4, chords: List<ChordEvent> = emptyList()) =
        Section(SectionId(id), kind, kind.defaultLabel, Duration.Measured(measures), chords = chords)

    private val intro = section("intro", SectionKind.INTRO)
    private val coro = section("coro", SectionKind.CHORUS)
    private val song = Song(SongId("song"), "Cielito", listOf(intro, coro), Tempo.of(100), null)

    /**
     * Inside this extension, `song` resolves to the receiver state's song, not the test's `song`
     * property, because the extension receiver is the closer implicit receiver.
     */
    private fun SongEditorState.names() = song.sections.map { it.name }

    @Test
    fun songSectionsAreAddedDuplicatedMovedRemovedUndoneRedoneAndReverted() {
        val puente = section("puente", SectionKind.BRIDGE)
        // The title is edited directly on the state, not through an event, so that Revert can be
        // seen restoring "Cielito".
        var state = SongEditorState.of(song).copy(titleInput = "Cielito lindo")

        // A new section is appended at the end of the list.
        state = SongEditorReducer.reduce(state, SongEditorEvent.AddSection(puente), ids)
        assertEquals(listOf("Intro", "Coro", "Puente"), state.names())
        assertEquals(EditorMessages.SECTION_ADDED, state.feedback)

        // The copy goes right after the original, with a new id.
        state = SongEditorReducer.reduce(state, SongEditorEvent.DuplicateSection(coro.id), ids)
        assertEquals(listOf("Intro", "Coro", "Coro", "Puente"), state.names())
        assertNotEquals(coro.id, state.song.sections[2].id)
        // Comparing against coro with only its id swapped proves that every other field was
        // carried over.
        assertEquals(coro.copy(id = state.song.sections[2].id), state.song.sections[2])

        // Index 0 is taken out and reinserted at index 3. [Intro, Coro, Coro, Puente] becomes
        // [Coro, Coro, Puente, Intro].
        state = SongEditorReducer.reduce(state, SongEditorEvent.MoveSection(0, 3), ids)
        assertEquals(listOf("Coro", "Coro", "Puente", "Intro"), state.names())

        // Removal is by id, not by position.
        state = SongEditorReducer.reduce(state, SongEditorEvent.RemoveSection(puente.id), ids)
        assertEquals(listOf("Coro", "Coro", "Intro"), state.names())
        assertEquals(EditorMessages.SECTION_DELETED, state.feedback)

        // Undo puts Puente back at index 2, where it stood before the removal, and Redo takes it
        // out again.
        state = SongEditorReducer.reduce(state, SongEditorEvent.Undo, ids)
        assertEquals(listOf("Coro", "Coro", "Puente", "Intro"), state.names())
        state = SongEditorReducer.reduce(state, SongEditorEvent.Redo, ids)
        assertEquals(listOf("Coro", "Coro", "Intro"), state.names())

        // Revert goes back to the loaded song and its title, and leaves nothing to undo.
        state = SongEditorReducer.reduce(state, SongEditorEvent.Revert, ids)
        assertEquals(song, state.song)
        assertEquals("Cielito", state.titleInput)
        assertFalse(state.canUndo || state.canRedo || state.isDirty)
    }

    @Test
    fun sectionChordIsSetOnABeatAndMeasureTimeSignatureFitsTheChords() {
        // 4/4 with 4 subdivisions: 16 positions per measure.
        var state = SectionEditorState.of(song, section("verso", SectionKind.VERSE))

        // G is set before C, yet the chords come back ordered by position: C at 0, then G at 14.
        state = SectionEditorReducer.reduce(state, SectionEditorEvent.SetChordAt(1, 14, ChordEvent(1, 14, "G")), ids)
        state = SectionEditorReducer.reduce(state, SectionEditorEvent.SetChordAt(1, 0, ChordEvent(1, 0, "C")), ids)
        assertEquals(listOf("C" to 0, "G" to 14), state.chordsInMeasure(1).map { it.symbol to it.mtuInMeasure })
        assertEquals(EditorMessages.CHORD_SET, state.feedback)

        // A position outside the measure is refused and nothing is recorded.
        val refused = SectionEditorReducer.reduce(state, SectionEditorEvent.SetChordAt(1, 16, ChordEvent(1, 16, "D")), ids)
        // assertSame, not assertEquals: a refusal must not build a new history object.
        assertSame(state.history, refused.history)
        assertTrue(refused.feedback!!.isError)

        // Measure 2 in 3/4 has 12 positions: the G moves to the last one.
        state = SectionEditorReducer.reduce(state, SectionEditorEvent.SetMeasureChange(1, TimeSignature(3, 4)), ids)
        assertEquals(listOf(MeasureChange(1, TimeSignature(3, 4))), (state.section.duration as Duration.Measured).changes)
        assertEquals(12, state.slotsInMeasure(1))
        // Position 14 no longer fits in 0..11, and 11 is the expected result. C at 0 keeps its
        // place.
        assertEquals(listOf("C" to 0, "G" to 11), state.chordsInMeasure(1).map { it.symbol to it.mtuInMeasure })

        // In 2/4 (8 positions) the Am and the G would both land on the last one: refused.
        state = SectionEditorReducer.reduce(state, SectionEditorEvent.SetChordAt(1, 10, ChordEvent(1, 10, "Am")), ids)
        val collapsed = SectionEditorReducer.reduce(state, SectionEditorEvent.SetMeasureChange(1, TimeSignature(2, 4)), ids)
        assertSame(state.history, collapsed.history)
        // The collapsing measure has index 1 but is reported as 2, so the message uses 1-based
        // measure numbers.
        assertEquals(EditorMessages.measureWouldCollapseChords(listOf(2)), collapsed.feedback)
    }

    @Test
    fun shrinkingASectionIsRefusedWhileDroppedMeasuresHoldChords() {
        // The 3/4 change applies to index 3, the fourth measure. The chords sit in indexes 0 and
        // 2, so the fourth measure holds no chord.
        val verso = Section(
            SectionId("verso"), SectionKind.VERSE, "Verso",
            Duration.Measured(4, listOf(MeasureChange(3, TimeSignature(3, 4)))),
            chords = listOf(ChordEvent(0, 0, "C"), ChordEvent(2, 0, "F")),
        )
        val state = SectionEditorState.of(song, verso)

        val refused = SectionEditorReducer.reduce(state, SectionEditorEvent.SetMeasureCount(2), ids)
        assertEquals(verso, refused.section)
        assertFalse(refused.canUndo)
        // Shrinking to 2 measures would drop index 2, which holds F. The message reports it as
        // measure 3.
        assertEquals(EditorMessages.measureCountWouldLoseChords(listOf(3)), refused.feedback)

        // Three measures keep every chord; the time-signature change of the dropped measure goes.
        val shrunk = SectionEditorReducer.reduce(state, SectionEditorEvent.SetMeasureCount(3), ids)
        // The result has no MeasureChange left, because the only one belonged to the dropped
        // fourth measure.
        assertEquals(Duration.Measured(3), shrunk.section.duration)
        assertEquals(verso.chords, shrunk.section.chords)
        // A single Undo restores the whole original section, including the dropped measure's
        // time-signature change.
        assertEquals(verso, SectionEditorReducer.reduce(shrunk, SectionEditorEvent.Undo, ids).section)
    }

    @Test
    fun medleyPieceRepeatsAndTransitionsAreSet() {
        val first = Segment(SegmentId("a"), SourceRef(song.id, intro.id, coro.id))
        val second = Segment(SegmentId("b"), SourceRef(song.id, coro.id, coro.id))
        var state = MedleyEditorState.of(Medley(MedleyId("m"), "Popurrí", listOf(first, second)))

        state = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentRepeat(first.id, 3), ids)
        state = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentTransition(first.id, Transition.WithSilence(2)), ids)
        state = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentTransition(second.id, Transition.Manual), ids)
        assertEquals(3, state.medley.segments[0].repeat.times)
        assertEquals(Transition.WithSilence(2), state.medley.segments[0].transition)
        // manualTransitions holds 1, the index of the second piece, which is the only one set to
        // Manual.
        assertEquals(listOf(1), state.manualTransitions)

        // Out of range repeats and a piece that is gone change nothing.
        for (event in listOf(
            MedleyEditorEvent.SetSegmentRepeat(first.id, 513),
            MedleyEditorEvent.SetSegmentRepeat(SegmentId("gone"), 2),
        )) {
            val refused = MedleyEditorReducer.reduce(state, event, ids)
            assertSame(state.history, refused.history)
            assertTrue(refused.feedback!!.isError)
        }

        // The refused events left nothing in the history, so this Undo reverts the last accepted
        // change, the Manual transition, back to Direct.
        state = MedleyEditorReducer.reduce(state, MedleyEditorEvent.Undo, ids)
        assertEquals(Transition.Direct, state.medley.segments[1].transition)
    }

    @Test
    fun concertItemsAreReorderedAndRemoved() {
        val items = listOf("a", "b", "c").map { EventItem(EventItemId(it), TargetRef.ToSong(SongId("s-$it"))) }
        var state = EventEditorState.of(Event(EventId("e"), "Gala", items))
        fun order() = state.event.items.map { it.id.value }

        // Moving index 0 to index 2 turns [a, b, c] into [b, c, a].
        state = EventEditorReducer.reduce(state, EventEditorEvent.MoveItem(0, 2), ids)
        assertEquals(listOf("b", "c", "a"), order())
        state = EventEditorReducer.reduce(state, EventEditorEvent.RemoveItem(EventItemId("c")), ids)
        assertEquals(listOf("b", "a"), order())

        // "c" is already gone, so removing it again is refused with an error.
        val stale = EventEditorReducer.reduce(state, EventEditorEvent.RemoveItem(EventItemId("c")), ids)
        assertSame(state.history, stale.history)
        assertTrue(stale.feedback!!.isError)
        // With only two items left, index 2 is out of range, so the move records nothing.
        val outOfRange = EventEditorReducer.reduce(state, EventEditorEvent.MoveItem(0, 2), ids)
        assertSame(state.history, outOfRange.history)

        // Undo brings "c" back to index 1, its place before the removal.
        state = EventEditorReducer.reduce(state, EventEditorEvent.Undo, ids)
        assertEquals(listOf("b", "c", "a"), order())
    }

    @Test
    fun medleyRangeEditKeepsTheOpenSectionRuleAndAGonePieceTakesNoTempo() {
        val final = SectionId("final")
        // The three lists run parallel by position: section ids, names, and a flag that is true
        // only for Final, the open section.
        val option = SongOption(song.id, "Cielito", listOf(intro.id, coro.id, final), listOf("Intro", "Coro", "Final"),
            listOf(false, false, true), isExecutable = true)
        val piece = Segment(SegmentId("a"), SourceRef(song.id, intro.id, coro.id))
        val state = MedleyEditorState.of(Medley(MedleyId("m"), "Popurrí", listOf(piece))).copy(availableSongs = listOf(option))

        // The same run AddSegment refuses: an open section that is not alone.
        val refused = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentRange(piece.id, coro.id, final), ids)
        assertSame(state.history, refused.history)
        assertTrue(refused.feedback!!.isError)
        // The open last section alone is accepted.
        val alone = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentRange(piece.id, final, final), ids)
        assertEquals(final, alone.medley.segments.single().source.startSectionId)

        // A tempo override aimed at a piece id that is not in the medley is refused in the same
        // way as the other stale ids.
        val gone = MedleyEditorReducer.reduce(state, MedleyEditorEvent.SetSegmentTempoOverride(SegmentId("gone"), 120), ids)
        assertSame(state.history, gone.history)
        assertTrue(gone.feedback!!.isError)
    }

    @Test
    fun rebaseKeepsAPendingSectionEditAndTakesTheDiskTitle() {
        // The pending edit renames the chorus, while the fresh state from disk carries a new
        // title.
        val pending = SongEditorReducer.reduce(
            SongEditorState.of(song), SongEditorEvent.UpdateSection(coro.copy(name = "Estribillo")), ids,
        )
        val fresh = SongEditorState.of(song.copy(title = "Cielito lindo"))

        val rebased = EditorRebase.onto(pending, fresh)
        assertEquals("Estribillo", rebased.song.sections[1].name)
        // The rebase keeps the local section change and takes the title from disk.
        assertEquals("Cielito lindo", rebased.song.title)
    }
}
