/*
 * Turns each editor event into a new editor state without side effects. Accepted edits go through
 * edit, which commits the transformed current section as a new history step and clears feedback.
 * Rejected input only sets error feedback and leaves history untouched, so a failure is never an
 * undoable step. Edits to measures, time signature or subdivisions go through conRejillaSegura
 * with a lambda that copies duration, structure and chords into the section. Undo, redo, revert
 * and save work on the history directly, and revert and save reset it to the baseline or to the
 * saved section.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.ports.IdGenerator

/**
 * El reductor del editor: una función pura de `(estado, evento) → estado`.
 */
object SectionEditorReducer {

	/**
	 * The ids generator is only passed along when RemoveChord calls reduce again, and every branch
	 * returns a state.
	 */
	fun reduce(state: SectionEditorState, event: SectionEditorEvent, ids: IdGenerator): SectionEditorState = when (event) {

		is SectionEditorEvent.SetName -> {
			// A blank name is refused for every kind except CUSTOM, and the refusal only sets
			// feedback, so no history step is added.
			if (event.value.isBlank() && state.section.kind != SectionKind.CUSTOM)
				state.copy(feedback = EditorMessages.SECTION_NAME_REQUIRED)
			else state.edit { it.copy(name = event.value) }
		}

		is SectionEditorEvent.SetKind -> state.edit { s ->
			val label = when {
				// Switching to CUSTOM keeps an existing custom label and otherwise falls back to a
				// non-blank name, so the name "Puente" with no label gives the label "Puente". Any
				// other kind gets null, which discards the label.
				event.kind == SectionKind.CUSTOM -> s.customLabel ?: s.name.takeIf(String::isNotBlank)
				else -> null
			}
			s.copy(kind = event.kind, customLabel = label)
		}

		is SectionEditorEvent.SetCustomLabel ->
			state.edit { it.copy(customLabel = event.value?.takeIf(String::isNotBlank)) }

		// Cambiar los compases recorta los cambiazos que caen fuera de la
		// nueva cuenta.
		is SectionEditorEvent.SetMeasureCount -> {
			// Counts below 1 are refused, and the section keeps its current duration.
			if (event.value < MIN_MEASURES)
				state.copy(feedback = EditorMessages.Feedback("Una sección necesita al menos un compás: sin duración no se puede tocar.", isError = true))
			else {
				val s = state.section
				// An open duration has no changes, so it becomes measured with an empty list. For
				// example, going from 8 to 4 measures with changes at indices 2 and 6 keeps only
				// the change at 2.
				val changes = (s.duration as? Duration.Measured)?.changes
					?.filter { it.atMeasureIndex < event.value }
					?: emptyList()
				conRejillaSegura(state, Duration.Measured(event.value, changes), s.structure) { section, duration, structure, chords ->
					section.copy(duration = duration, structure = structure, chords = chords)
				}
			}
		}

		// Abrir la duración borra los acordes. Cerrarla de nuevo arranca de
		// 1 compás.
		is SectionEditorEvent.SetDurationOpen -> state.edit { s ->
			if (event.open) s.copy(duration = Duration.Open, chords = emptyList())
			else s.copy(duration = Duration.Measured(MIN_MEASURES))
		}

		// La fórmula se valida antes de proponerse: una inválida no entra al
		// historial.
		is SectionEditorEvent.SetTimeSignature -> {
			// runCatching turns a failing TimeSignature constructor into null, so an invalid pair
			// gives error feedback instead of throwing.
			val nueva = runCatching { TimeSignature(event.numerator, event.denominator) }.getOrNull()
			when {
				nueva == null -> state.copy(
					feedback = EditorMessages.Feedback(
						"Esa fórmula de compás no existe. Los denominadores válidos son " +
							"${TimeSignature.VALID_DENOMINATORS.sorted().joinToString(", ")}.",
						isError = true,
					)
				)

				// Choosing the current signature returns the same state, with no history step and
				// no change to feedback.
				nueva == state.section.structure.timeSignature -> state

				else -> conRejillaSegura(
					state,
					null,
					state.section.structure.copy(
						timeSignature = nueva,
						subdivisions = MeasureStructure.subdivisionesDeLaFigura(nueva),
					)
				) { section, duration, structure, chords ->
					section.copy(duration = duration, structure = structure, chords = chords)
				}
			}
		}

		is SectionEditorEvent.SetSubdivisions -> {
			// Zero or negative values are refused. Any value from 1 up replaces only the
			// subdivision count and keeps the time signature.
			if (event.value < 1) state.copy(
				feedback = EditorMessages.Feedback("La subdivisión debe ser al menos 1.", isError = true)
			)
			else conRejillaSegura(
				state,
				null,
				state.section.structure.copy(subdivisions = event.value)
			) { section, duration, structure, chords ->
				section.copy(duration = duration, structure = structure, chords = chords)
			}
		}

		// Quita el cambio de fórmula de ese compás y, si el evento trae una
		// fórmula, la coloca en su lugar manteniendo los cambios ordenados.
		is SectionEditorEvent.SetMeasureChange -> {
			val s = state.section
			val measured = s.duration as? Duration.Measured
			// An open section has no measures, so measure changes are refused there.
			if (measured == null) state.copy(
				feedback = EditorMessages.Feedback("Esta sección es abierta: no tiene compases.", isError = true)
			)
			else {
				// Any change already at that index is dropped first, so each index holds at most
				// one change. Changes at 0 and 5 plus a new signature at 3 give 0, 3, 5, and a
				// null signature at 5 leaves just 0.
				val depurados = measured.changes.filter { it.atMeasureIndex != event.measureIndex }
				val changes = event.signature?.let { signature ->
					(depurados + MeasureChange(event.measureIndex, signature)).sortedBy { it.atMeasureIndex }
				} ?: depurados
				conRejillaSegura(state, measured.copy(changes = changes), s.structure) { section, duration, structure, chords ->
					section.copy(duration = duration, structure = structure, chords = chords)
				}
			}
		}

		is SectionEditorEvent.SetRepeat -> {
			// The range is inclusive: 1 and 512 pass, while 0 and 513 are refused.
			if (event.times !in 1..512) state.copy(
				feedback = EditorMessages.Feedback("Las repeticiones van de 1 a 512. Un número mayor haría un repertorio imposible de tocar.", isError = true)
			)
			else state.edit { it.copy(repeat = RepeatSpec(event.times)) }
		}

		is SectionEditorEvent.SetTempoOverride -> when (val bpm = event.bpm) {
			// A null bpm removes the override without any validation.
			null -> state.edit { it.copy(tempoOverride = null) }
			else -> {
				// ofOrNull returns null for a bpm it rejects, and that null becomes error feedback
				// instead of a history step.
				val tempo = Tempo.ofOrNull(bpm)
				if (tempo == null) state.copy(
					feedback = EditorMessages.Feedback("El tempo debe estar entre 20 y 400 BPM.", isError = true)
				)
				else state.edit { it.copy(tempoOverride = tempo) }
			}
		}

		is SectionEditorEvent.SetKeyOverride ->
			state.edit { it.copy(keyOverride = event.key) }

		is SectionEditorEvent.SetNotes ->
			state.edit { it.copy(notes = event.value?.takeIf(String::isNotBlank)) }

		// Poner un acorde donde había otro lo REEMPLAZA. Sin acorde, el evento
		// que ocupaba esa posición se quita.
		is SectionEditorEvent.SetChordAt -> {
			val s = state.section
			// The checks run in order: an open section or a measure outside 0 until measureCount
			// is refused first, then a position outside that measure's slot count. With 4
			// measures, index 4 is refused.
			val compases = state.measureCount
			// Una sección abierta no tiene grilla: ningún compás existe.
			if (s.isOpen || event.measureIndex !in 0 until compases) {
				state.copy(feedback = EditorMessages.Feedback("Ese compás no existe en la sección.", isError = true))
			}
			else {
				val mtusDelCompas = state.slotsInMeasure(event.measureIndex)
				if (event.mtuInMeasure !in 0 until mtusDelCompas) {
					state.copy(feedback = EditorMessages.Feedback("Esa posición no existe en el compás.", isError = true))
				}
				else {
					// Removing whatever sits at that measure and position first turns setting into
					// replacing and a null chord into removal. The sort keeps chords ordered by
					// measure, then by position.
					val nuevos = s.chords
						.filterNot { it.measureIndex == event.measureIndex && it.mtuInMeasure == event.mtuInMeasure }
						.let { acordes ->
							event.chord?.let { acordes + it } ?: acordes
						}
						// los acordes quedan ordenados por compás y posición.
						.sortedWith(compareBy({ it.measureIndex }, { it.mtuInMeasure }))
					// Feedback is set after edit because edit clears it, and the set or removed
					// message would be lost otherwise.
					state.edit { it.copy(chords = nuevos) }.copy(
						feedback = when (event.chord) {
							null -> EditorMessages.CHORD_REMOVED
							else -> EditorMessages.CHORD_SET
						}
					)
				}
			}
		}

		is SectionEditorEvent.RemoveChord -> reduce(
			state, SectionEditorEvent.SetChordAt(event.measureIndex, event.mtuInMeasure, null), ids
		)

		is SectionEditorEvent.SetChordLabel -> state.edit { s ->
			s.copy(chords = s.chords.map { chord ->
				if (chord.measureIndex == event.measureIndex && chord.mtuInMeasure == event.mtuInMeasure)
					// Only the chord at that exact position is relabelled, and a blank label
					// becomes null. If no chord is there, the list stays the same, but edit still
					// commits a step.
					chord.copy(label = event.label?.takeIf(String::isNotBlank))
				else chord
			})
		}

		is SectionEditorEvent.AddCue ->
			state.edit { s -> s.copy(cues = s.cues + event.cue) }
				.copy(feedback = EditorMessages.CUE_ADDED)

		is SectionEditorEvent.UpdateCue ->
			state.edit { s -> s.copy(cues = s.cues.map { if (it.id == event.cue.id) event.cue else it }) }

		is SectionEditorEvent.RemoveCue ->
			state.edit { s -> s.copy(cues = s.cues.filterNot { it.id == event.cueId }) }
				.copy(feedback = EditorMessages.CUE_REMOVED)

		// If undo returns the very same history instance, there is nothing to undo, so the state
		// comes back unchanged and without the undone message.
		SectionEditorEvent.Undo -> {
			val next = state.history.undo()
			if (next === state.history) state
			else state.copy(history = next, feedback = EditorMessages.UNDONE)
		}

		// This uses the same identity check as undo, so a redo with nothing to redo leaves the
		// state and its feedback as they are.
		SectionEditorEvent.Redo -> {
			val next = state.history.redo()
			if (next === state.history) state
			else state.copy(history = next, feedback = EditorMessages.REDONE)
		}

		// Revertir reinicia el historial desde el baseline de la sesión.
		SectionEditorEvent.Revert -> state.copy(
			history = state.history.reset(state.baseline),
			feedback = EditorMessages.REVERTED,
		)

		is SectionEditorEvent.ApplyFeedback ->
			state.copy(feedback = event.feedback)

		// Lo guardado pasa a ser la nueva base del historial y del baseline.
		is SectionEditorEvent.Saved -> state.copy(
			history = state.history.reset(event.section),
			baseline = event.section,
		)
	}

	/** Aplica una edición a la sección actual como nuevo paso del historial
	 *  y limpia el aviso. */
	private fun SectionEditorState.edit(transform: (Section) -> Section): SectionEditorState =
		copy(history = history.commit(transform(history.current)), feedback = null)

	/**
	 * This is the lower bound for measure counts and the count a duration starts from when it is
	 * closed again.
	 */
	private const val MIN_MEASURES = 1
}
