package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.ChordSymbol
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueAnticipation
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.CueOutput
import dev.selvadex.domain.music.CueScope
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.Transition
import dev.selvadex.domain.validation.ValidationResult

/**
 * Ajusta los compases de una sección a una nueva duración conservando los acordes cuando caben.
 *
 * Si algún acorde quedaría fuera de la nueva duración, o dos acordes acabarían en el mismo
 * (compás, tiempo), el ajuste se rehúsa y el estado solo recibe el aviso correspondiente.
 *
 * [transformar] recibe la sección, la nueva duración, la nueva estructura y los acordes YA encajados.
 */
internal fun SectionEditorReducer.conRejillaSegura(
    state: SectionEditorState,
    nuevaDuration: Duration.Measured?,
    nuevaStructure: MeasureStructure,
    transformar: (
        sección: Section,
        duración: Duration.Measured,
        estructura: MeasureStructure,
        acordesEncajados: List<ChordEvent>,
    ) -> Section,
): SectionEditorState {
    val sección = state.section
    // An explicit new duration wins; otherwise the current one is used only if measured, and an
    // open section without one is refused.
    val duración = nuevaDuration
        ?: sección.duration as? Duration.Measured
        ?: return state.copy(
            feedback = EditorMessages.Feedback(
                "Esta sección es abierta: no tiene compases que ajustar.",
                true,
            ),
        )

    // Measure indices are shown 1-based in the messages, and a refusal leaves the history
    // untouched.
    return when (val rejilla = dev.selvadex.application.presentation.encajarAcordes(sección, duración, nuevaStructure)) {
        is RejillaDeAcordes.CompasesConAcordes -> state.copy(
            feedback = EditorMessages.measureCountWouldLoseChords(
                rejilla.compases.map { it + 1 },
            ),
        )

        is RejillaDeAcordes.AcordesAmontonados -> state.copy(
            feedback = EditorMessages.measureWouldCollapseChords(listOf(rejilla.compas + 1)),
        )

        is RejillaDeAcordes.Cabe -> {
            val nueva = transformar(sección, duración, nuevaStructure, rejilla.chords)
            // Only a grid where every chord fits is committed to the history.
            state.copy(history = state.history.commit(nueva))
        }
    }
}

/** Cómo caen los acordes de una sección en una rejilla propuesta. */
sealed interface RejillaDeAcordes {
    /** Caben todos, en su orden de lectura: compás ascendente y, dentro, tiempo ascendente. */
    data class Cabe(val chords: List<ChordEvent>) : RejillaDeAcordes

    /** Sobran compases: hay acordes en [compases] (base 0) que la nueva duración dejaría fuera. */
    data class CompasesConAcordes(val compases: List<Int>) : RejillaDeAcordes

    /** Varios acordes chocan en el mismo (compás, tiempo) al encajar en la nueva firma. */
    data class AcordesAmontonados(val compas: Int, val encajados: Int) : RejillaDeAcordes
}

/**
 * Encaja los acordes de [section] en la rejilla que resultaría de [duration] con [structure].
 * Puro: no toca el estado ni la historia.
 */
fun encajarAcordes(
    section: Section,
    duration: Duration.Measured,
    structure: MeasureStructure,
): RejillaDeAcordes {
    // Chords beyond the new measure count are checked before any clamping, so a shortened section
    // always reports the lost measures (0-based, once each, ascending) first.
    val enSobrantes = section.chords
        .filter { it.measureIndex >= duration.measureCount }
        .map { it.measureIndex }
        .distinct()
        .sorted()
    if (enSobrantes.isNotEmpty()) return RejillaDeAcordes.CompasesConAcordes(enSobrantes)

    val resueltos = mutableMapOf<Pair<Int, Int>, ChordEvent>()
    for (chord in section.chords) {
        // The last listed change at or before the chord's measure sets its signature; with none,
        // the structure's base signature applies.
        val cambio = duration.changes.lastOrNull { it.atMeasureIndex <= chord.measureIndex }
        val nuevaFirma = cambio?.timeSignature ?: structure.timeSignature
        val nuevosMtu = structure.mtuPerMeasureFor(nuevaFirma)
        // A beat past the end of the new measure is clamped to its last MTU, e.g. beat 10 with 8
        // MTU per measure becomes 7.
        val encajado = minOf(chord.mtuInMeasure, nuevosMtu - 1)
        val tiempo = chord.measureIndex to encajado
        // A taken slot means two chords would merge, so the whole fit is refused at the first
        // clash rather than dropping one.
        if (tiempo in resueltos) {
            // This counts every chord that clamps onto this slot, including the one already
            // placed.
            val cuantos = section.chords.count {
                it.measureIndex == chord.measureIndex && minOf(it.mtuInMeasure, nuevosMtu - 1) == encajado
            }
            return RejillaDeAcordes.AcordesAmontonados(chord.measureIndex, cuantos)
        }
        // Unmoved chords keep their original instance; only clamped ones are copied.
        resueltos[tiempo] = if (encajado == chord.mtuInMeasure) chord else chord.copy(mtuInMeasure = encajado)
    }

    // Map order follows the input order, so the result is sorted explicitly by measure and then
    // beat to give the reading order that Cabe promises.
    val ordenados = resueltos.entries.sortedWith(compareBy({ it.key.first }, { it.key.second })).map { it.value }
    return RejillaDeAcordes.Cabe(ordenados)
}

/**
 * Formatea [symbol] usando [bassNote] como bajo cuando no está vacío; si [symbol] no se puede
 * interpretar, se devuelve tal cual.
 */
fun displayChord(symbol: String, bassNote: String?): String {
    val parsed = ChordSymbol.parseOrNull(symbol) ?: return symbol
    // A blank bass note counts as absent and keeps the parsed bass.
    val bass = bassNote?.takeIf { it.isNotBlank() } ?: parsed.bass
    return parsed.copy(bass = bass).format()
}

/** Resumen de una línea de la estructura de la canción. */
fun Song.structureSummary(): String {
    // Open sections add no measures, so an all-open song omits the measure count.
    val totalCompases = sections.sumOf {
        when (val duration = it.duration) {
            is Duration.Measured -> duration.measureCount
            is Duration.Open -> 0
        }
    }
    // A section counts as repeated only when it plays more than once.
    val repetidas = sections.count { it.repeat.times > 1 }
    val gestionPartes = buildString {
        append(sections.size).append(if (sections.size == 1) " sección" else " secciones")
        if (totalCompases > 0) append(" · ").append(totalCompases).append(" compases")
        if (repetidas > 0) append(" · ").append(repetidas).append(" con repetición")
        if (sections.any { it.duration is Duration.Open }) append(" · abierta")
    }
    return gestionPartes
}

/** Resumen de una guía en una línea. */
fun Cue.summary(): String = buildString {
    append(output.visualText)
    if (output.tone != null) append(" · tono")
    if (output.audioRef != null) append(" · audio")
    // The anticipation appears only when it differs from the default.
    if (anticipation != CueAnticipation.DEFAULT) append(" · ").append(anticipation.measures).append(" compases antes")
}

fun CueDestination.label(): String = when (this) {
    is CueDestination.NextBoundary -> "Al final de esta sección"
    is CueDestination.BeforeSection -> "Al entrar en la sección elegida"
    is CueDestination.BeforeSectionKind -> "Al entrar en la próxima de ese tipo"
}

fun CueCondition.label(): String = when (this) {
    is CueCondition.Always -> "Siempre"
    is CueCondition.OnFirstPass -> "Solo la primera vez"
    is CueCondition.OnLastPass -> "Solo la última vez"
    is CueCondition.OnRepeat -> "Solo cuando se repite"
    is CueCondition.OnOccurrenceIndex -> "Solo en las pasadas seleccionadas"
}

fun CueScope.label(): String = when (this) {
    CueScope.SONG_DEFAULT -> "Todas las de este tipo"
    CueScope.SECTION -> "Esta sección"
    CueScope.OCCURRENCE -> "Solo esta pasada"
    CueScope.DIRECTOR -> "Del director"
    CueScope.MEDLEY_TRANSITION -> "Del popurrí"
}

fun Transition.label(): String = when (this) {
    is Transition.Direct -> "Directa"
    is Transition.WithSilence -> "Con silencio de $measures compases (no se ejecuta)"
    is Transition.WithCue -> "Con guía"
    is Transition.Manual -> "Manual: espera al director"
}

/** Traduce el resultado de la validación a problemas que el editor clasifica. */
fun ValidationResult.toEditorIssues(): List<EditorIssue> = EditorMessages.describeAll(this)

/** Crea una guía nueva con valores por defecto. */
fun defaultCue(id: String, visualText: String, declaredIn: String?): Cue = Cue(
    id = CueId(id),
    scope = CueScope.SECTION,
    destination = CueDestination.NextBoundary,
    condition = CueCondition.Always,
    output = CueOutput(visualText.ifBlank { "CAMBIO" }),
    anticipation = CueAnticipation.DEFAULT,
    declaredInSectionId = declaredIn?.let(::SectionId),
)
