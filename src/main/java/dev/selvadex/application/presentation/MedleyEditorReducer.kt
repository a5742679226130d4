/*
 * Turns each editor event and the current state into a new state; its only outside call is drawing
 * new segment IDs from the injected generator. Changes to the medley go through `edit`, which
 * commits the transformed medley to the history. `editSegment` and `setTempo` add a lookup or
 * validation step on top of `edit` and, when that fails, set error feedback without committing.
 * Undo, redo, revert and save hand off to the history's `undo`, `redo` and `reset`.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator

/**
 * The pure editor logic of the medley-composition screen.
 *
 * Only the events that actually change the medley are committed to the
 * undo history. The other events only touch the state's own fields
 * (title, loaded songs, baseline, [MedleyEditorState.feedback]).
 */
object MedleyEditorReducer {

    /**
     * Input rejected by the checks below only sets an error `Feedback` and leaves the history
     * untouched, so a rejected event adds no undo step.
     */
    fun reduce(
        state: MedleyEditorState,
        event: MedleyEditorEvent,
        ids: IdGenerator,
    ): MedleyEditorState = when (event) {
        is MedleyEditorEvent.SetTitle -> state.copy(titleInput = event.value)

        is MedleyEditorEvent.SetNotes -> state.edit { medley ->
            medley.copy(notes = event.value?.takeUnless { it.isBlank() })
        }

        is MedleyEditorEvent.SetTempoOverride -> state.setTempo(event.bpm) { medley, tempo ->
            medley.copy(tempoOverride = tempo)
        }

        is MedleyEditorEvent.SetKeyOverride -> state.edit { medley ->
            medley.copy(keyOverride = event.key)
        }

        // A segment is a run of one song's sections. A run that contains an
        // open section is only accepted when it is that single section and
        // it is the song's last one.
        is MedleyEditorEvent.AddSegment -> {
            // Matched against the options delivered by `OptionsLoaded`, so an ID not among them,
            // or an empty list, leads to the "not available" error.
            val option = state.availableSongs.find { it.id == event.songId }
            when {
                option == null ->
                    state.copy(feedback = EditorMessages.Feedback("Esa canción ya no está disponible.", isError = true))

                !option.hasSections ->
                    state.copy(
                        feedback = EditorMessages.Feedback(
                            "Esa canción todavía no tiene secciones. Un popurrí se construye con secciones de " +
                                "canciones existentes.",
                            isError = true,
                        ),
                    )

                else -> {
                    // A null start or end widens the run to the song's first or last section.
                    // `first()` and `last()` throw on an empty list, so this branch depends on
                    // `hasSections` having ruled that out.
                    val startSectionId = event.startSectionId ?: option.sectionIds.first()
                    val endSectionId = event.endSectionId ?: option.sectionIds.last()
                    val startIndex = option.sectionIds.indexOf(startSectionId)
                    val endIndex = option.sectionIds.indexOf(endSectionId)
                    when {
                        // `indexOf` gives -1 for any section ID that is not among this song's
                        // sections.
                        startIndex < 0 || endIndex < 0 ->
                            state.copy(feedback = EditorMessages.Feedback("Ese tramo de secciones no existe.", isError = true))

                        // Equal indices are accepted as a one-section run; for example start 3 and
                        // end 1 is refused here.
                        endIndex < startIndex ->
                            state.copy(
                                feedback = EditorMessages.Feedback(
                                    "El tramo termina antes de empezar: elige la sección final después de la inicial.",
                                    isError = true,
                                ),
                            )

                        else -> {
                            // `sectionIsOpen` is read with the same indices as `sectionIds`, so
                            // the two lists are expected to line up.
                            val openInsideRun = (startIndex..endIndex).firstOrNull { option.sectionIsOpen[it] }
                            when {
                                // Example with sections [A, B, C] where C is open: C..C passes,
                                // B..C is refused because the run is longer than one section, and
                                // A..A is refused if A is open because A is not last. The check is
                                // against the song's last section, not the medley's last segment.
                                openInsideRun != null && (endIndex != option.sectionIds.lastIndex || startIndex != endIndex) ->
                                    state.copy(
                                        feedback = EditorMessages.Feedback(
                                            "Esa canción tiene una sección abierta ahí dentro. Una sección abierta solo puede " +
                                                "ir al final del último segmento, porque no se sabe cuándo termina.",
                                            isError = true,
                                        ),
                                    )

                                else -> {
                                    // The source keeps section IDs rather than indices. Repeat,
                                    // transition and tempo are left to `Segment`'s own defaults.
                                    val segment = Segment(
                                        id = SegmentId(ids.newId()),
                                        source = SourceRef(
                                            songId = event.songId,
                                            startSectionId = startSectionId,
                                            endSectionId = endSectionId,
                                        ),
                                    )
                                    // New segments are always appended to the end of the medley.
                                    state.edit { medley -> medley.copy(segments = medley.segments + segment) }
                                }
                            }
                        }
                    }
                }
            }
        }

        is MedleyEditorEvent.SetSegmentRange -> state.editSegment(event.segmentId) { segment ->
            val option = state.availableSongs.find { it.id == segment.source.songId } ?: return@editSegment null
            // Unlike `AddSegment`, there are no null defaults here. A song that has left the
            // options list makes the lambda return null, which `editSegment` reports as an invalid
            // change.
            val startIndex = option.sectionIds.indexOf(event.startSectionId)
            val endIndex = option.sectionIds.indexOf(event.endSectionId)
            // The same bounds and open-section checks as in AddSegment. A refused range becomes
            // null, so editSegment reports it.
            if (startIndex < 0 || endIndex < 0 || endIndex < startIndex ||
                ((startIndex..endIndex).any { option.sectionIsOpen[it] } &&
                    (endIndex != option.sectionIds.lastIndex || startIndex != endIndex))
            ) {
                null
            } else {
                // Only the range changes; the song ID and the rest of the segment are copied
                // unchanged.
                segment.copy(
                    source = segment.source.copy(
                        startSectionId = event.startSectionId,
                        endSectionId = event.endSectionId,
                    ),
                )
            }
        }

        is MedleyEditorEvent.SetSegmentRepeat ->
            if (event.times !in 1..512) {
                // The range is checked before the segment is looked up, so a bad count is reported
                // even when the segment is also gone.
                state.copy(
                    feedback = EditorMessages.Feedback(
                        "Las repeticiones van de 1 a 512.",
                        isError = true,
                    ),
                )
            } else {
                state.editSegment(event.segmentId) { segment ->
                    segment.copy(repeat = RepeatSpec(event.times))
                }
            }

        is MedleyEditorEvent.SetSegmentTransition -> state.editSegment(event.segmentId) { segment ->
            segment.copy(transition = event.transition)
        }

        is MedleyEditorEvent.SetSegmentTempoOverride ->
            if (state.medley.segments.none { it.id == event.segmentId }) {
                // The existence check happens here because `setTempo`'s transform cannot report a
                // missing segment. Without it, the `map` below would commit an unchanged medley as
                // a new undo step.
                state.copy(feedback = EditorMessages.Feedback("Ese segmento ya no está.", isError = true))
            } else {
                state.setTempo(event.bpm) { medley, tempo ->
                    medley.copy(
                        segments = medley.segments.map { existing ->
                            if (existing.id == event.segmentId) existing.copy(tempoOverride = tempo) else existing
                        },
                    )
                }
            }

        is MedleyEditorEvent.RemoveSegment -> {
            val remaining = state.medley.segments.filterNot { it.id == event.segmentId }
            // An unchanged size means no segment had that ID; if several share it, all of them are
            // removed.
            if (remaining.size == state.medley.segments.size) {
                state.copy(feedback = EditorMessages.Feedback("Ese segmento ya no está.", isError = true))
            } else {
                state.edit { medley -> medley.copy(segments = remaining) }
            }
        }

        // An out-of-range move is reported instead of failing; a move onto
        // itself is a no-op and records nothing.
        is MedleyEditorEvent.MoveSegment -> {
            val segments = state.medley.segments
            if (event.fromIndex !in segments.indices || event.toIndex !in segments.indices) {
                // Indices are checked against the list before the move, for example fromIndex 4 in
                // a 3-segment list.
                state.copy(feedback = EditorMessages.Feedback("No se pudo mover el segmento.", isError = true))
            } else if (event.fromIndex == event.toIndex) {
                state
            } else {
                // Remove-then-insert makes `toIndex` the segment's final position: [a,b,c,d] with
                // from 0 to 2 becomes [b,c,d] and then [b,c,a,d].
                state.edit { medley ->
                    val reordered = medley.segments.toMutableList()
                    val moved = reordered.removeAt(event.fromIndex)
                    reordered.add(event.toIndex, moved)
                    medley.copy(segments = reordered)
                }
            }
        }

        is MedleyEditorEvent.OptionsLoaded ->
            state.copy(availableSongs = event.songs)

        // Feedback is set no matter what `undo()` does, including when there is nothing left to
        // undo.
        MedleyEditorEvent.Undo ->
            state.copy(history = state.history.undo(), feedback = EditorMessages.UNDONE)

        MedleyEditorEvent.Redo ->
            state.copy(history = state.history.redo(), feedback = EditorMessages.REDONE)

        // Revert goes back to the last saved medley, or to the current one when nothing has been
        // saved yet.
        MedleyEditorEvent.Revert -> {
            val baseline = state.baseline ?: state.medley
            // The title input is reloaded because `SetTitle` edits `titleInput` outside the
            // history, so resetting the history alone would not restore it.
            state.copy(history = state.history.reset(baseline), titleInput = baseline.title, feedback = EditorMessages.REVERTED)
        }

        is MedleyEditorEvent.Saved ->
            state.copy(history = state.history.reset(event.medley), titleInput = event.medley.title, baseline = event.medley)

        is MedleyEditorEvent.ApplyFeedback ->
            state.copy(feedback = event.feedback)
    }

    /** Applies one edit of the current medley and records it. */
    private fun MedleyEditorState.edit(transform: (Medley) -> Medley): MedleyEditorState =
        copy(history = history.commit(transform(history.current)))

    /** Edits one segment of the current medley, or reports why it cannot. */
    private fun MedleyEditorState.editSegment(
        segmentId: SegmentId,
        transform: (Segment) -> Segment?,
    ): MedleyEditorState {
        // The index is looked up in `medley` and then reused inside `edit`, which applies the
        // transform to `history.current`.
        val index = medley.segments.indexOfFirst { it.id == segmentId }
        if (index < 0) return copy(feedback = EditorMessages.Feedback("Ese segmento ya no está.", isError = true))
        // A null from the transform means the change was refused; the early return keeps anything
        // from being committed.
        val edited = transform(medley.segments[index])
            ?: return copy(feedback = EditorMessages.Feedback("Ese cambio no es válido para el segmento.", isError = true))
        // The list is copied before `set`, so the previous medley's segment list stays as it was.
        return edit { medley ->
            medley.copy(segments = medley.segments.toMutableList().apply { set(index, edited) })
        }
    }

    /** Parses a BPM override, applies it through [transform] or reports the
     * rejected value. A `null` override ("inherit") is always valid. */
    private fun MedleyEditorState.setTempo(bpm: Int?, transform: (Medley, Tempo?) -> Medley): MedleyEditorState {
        // A null bpm means "inherit" and is committed without validation.
        if (bpm == null) return edit { medley -> transform(medley, null) }
        // When `ofOrNull` rejects the value, only feedback is set and the transform never runs.
        val tempo = Tempo.ofOrNull(bpm)
            ?: return copy(
                feedback = EditorMessages.Feedback(
                    "El tempo debe estar entre 20 y 400 BPM.",
                    isError = true,
                ),
            )
        // The parsed tempo reaches the caller's transform, which decides whether the medley-wide
        // or a segment's override is set.
        return edit { medley -> transform(medley, tempo) }
    }
}
