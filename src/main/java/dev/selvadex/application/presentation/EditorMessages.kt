/*
 * Turns domain validation issues into messages a musician can read, and holds the fixed feedback
 * texts the editor shows after its operations. describe maps each ValidationIssue subtype to an
 * EditorIssue with a Spanish message, a suggested action label and a technical detail made of a
 * dotted category plus the issue's ids. Because that when has no else branch, a new
 * ValidationIssue subtype stops compilation until it gets a branch here. Zero-based chord and
 * position indexes are shown one-based: chordIndex 0 reads as "el compás 1". Operation results use
 * Feedback, which pairs a text with an isError flag that defaults to false.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * El habla del editor, sin una sola palabra de programador.
 *
 * Todo lo que el músico lee cuando algo sale mal —o cuando algo sale
 * bien— nace aquí. Reglas:
 *
 *  - **Sin identificadores** en el texto: ni MTU, ni UUID, ni número
 *    de sección interno, ni nombres de categoría de error.
 *  - **Español claro de conversación**: "el compás 1", no "el acorde
 *    colocado en el MTU N°1 sobrepasa el tiempo de la sección Intro
 *    que tiene 4 compases".
 *  - **Cada error dice cómo se arregla**.
 *  - **el detalle técnico** lleva identificadores, contexto y
 *    categoría.
 */
object EditorMessages {

    // ── Validación de la canción ──────────────────────────────────

    fun describe(issue: ValidationIssue): EditorIssue = when (issue) {

        is ValidationIssue.MissingSections -> EditorIssue(
            code = issue.code,
            message = "Esta canción todavía no tiene secciones. " +
                    "Añade al menos una para poder tocarla.",
            actionSuggested = "Añadir sección",
            technicalDetail = "song.missing_sections songId=${issue.songId}",
        )

        is ValidationIssue.MissingBaseTempo -> EditorIssue(
            code = issue.code,
            message = "Falta el tempo. Sin tempo la canción se guarda, " +
                    "pero no se puede tocar.",
            actionSuggested = "Poner el tempo",
            technicalDetail = "song.missing_base_tempo songId=${issue.songId}",
        )

        is ValidationIssue.ChordOutsideSection -> EditorIssue(
            code = issue.code,
            message = "Hay un acorde en el compás ${issue.chordIndex + 1}, " +
                    "y la sección solo tiene ${issue.measureCount} compases.",
            actionSuggested = "Mover el acorde",
            technicalDetail = "song.chord_outside_section songId=${issue.songId} " +
                    "sectionId=${issue.sectionId} chord=${issue.chordIndex} " +
                    "measures=${issue.measureCount}",
        )

        is ValidationIssue.ChordOutsideMeasure -> EditorIssue(
            code = issue.code,
            message = "Hay un acorde en una posición que no existe dentro del " +
                    "compás ${issue.chordIndex + 1}. Ese compás tiene " +
                    "${issue.mtuPerMeasure} posiciones y el acorde está en la " +
                    "${issue.mtuInMeasure + 1}.",
            actionSuggested = "Mover el acorde",
            technicalDetail = "song.chord_outside_measure songId=${issue.songId} " +
                    "sectionId=${issue.sectionId} chord=${issue.chordIndex} " +
                    "mtu=${issue.mtuInMeasure} per=${issue.mtuPerMeasure}",
        )

        // ── Popurrís ──────────────────────────────────────────────

        is ValidationIssue.MissingSegments -> EditorIssue(
            code = issue.code,
            message = "Este popurrí todavía no tiene segmentos. " +
                    "Añade al menos uno para poder tocarlo.",
            actionSuggested = "Añadir un segmento",
            technicalDetail = "medley.missing_segments medleyId=${issue.medleyId}",
        )

        is ValidationIssue.UnresolvedSongReference -> EditorIssue(
            code = issue.code,
            message = "Un segmento de este popurrí apunta a una canción " +
                    "que ya no está. El popurrí queda marcado y no se puede " +
                    "tocar hasta arreglarlo.",
            actionSuggested = "Sustituir la referencia",
            technicalDetail = "medley.unresolved_song medleyId=${issue.medleyId} " +
                    "segmentId=${issue.segmentId} songId=${issue.songId}",
        )

        is ValidationIssue.UnresolvedSectionRange -> EditorIssue(
            code = issue.code,
            message = "Un segmento de este popurrí usa un tramo de secciones " +
                    "que ya no existe en la canción.",
            actionSuggested = "Sustituir la referencia",
            technicalDetail = "medley.unresolved_section_range medleyId=${issue.medleyId} " +
                    "segmentId=${issue.segmentId} songId=${issue.songId}",
        )

        is ValidationIssue.InvertedSectionRange -> EditorIssue(
            code = issue.code,
            message = "El tramo de un segmento termina antes de empezar. " +
                    "Elige la sección final después de la inicial.",
            actionSuggested = "Reparar el popurrí",
            technicalDetail = "medley.inverted_section_range medleyId=${issue.medleyId} " +
                    "segmentId=${issue.segmentId}",
        )

        is ValidationIssue.OpenSectionInsideMedley -> EditorIssue(
            code = issue.code,
            message = "Este popurrí usa una sección abierta antes del final. " +
                    "Una sección abierta no tiene final conocido, así que nada " +
                    "de lo que venga después podría situarse. Déjala en el último " +
                    "segmento.",
            actionSuggested = "Reparar el popurrí",
            technicalDetail = "medley.open_section_inside medleyId=${issue.medleyId} " +
                    "segmentId=${issue.segmentId} sectionId=${issue.sectionId}",
        )

        // ── Conciertos ────────────────────────────────────────────

        is ValidationIssue.EmptyEvent -> EditorIssue(
            code = issue.code,
            message = "Este concierto todavía no tiene repertorio. " +
                    "Añade al menos una canción o un popurrí para poder tocarlo.",
            actionSuggested = "Añadir al repertorio",
            technicalDetail = "event.empty eventId=${issue.eventId}",
        )

        is ValidationIssue.UnresolvedEventItem -> EditorIssue(
            code = issue.code,
            message = "Uno de los elementos del repertorio apunta a contenido " +
                    "que ya no está. El concierto queda marcado hasta arreglarlo.",
            actionSuggested = "Quitar el elemento",
            technicalDetail = "event.unresolved_item eventId=${issue.eventId} " +
                    "itemId=${issue.itemId} target=${issue.target}",
        )

        is ValidationIssue.NonExecutableEventItem -> EditorIssue(
            code = issue.code,
            message = "Uno de los elementos del repertorio es un borrador: " +
                    "le falta tempo o secciones. Termínalo antes de añadirlo, " +
                    "porque en el concierto no se podría tocar.",
            actionSuggested = "Reparar el popurrí",
            technicalDetail = "event.non_executable_item eventId=${issue.eventId} " +
                    "itemId=${issue.itemId} target=${issue.target}",
        )

        // ── Referencias ───────────────────────────────────────────

        is ValidationIssue.ReferencedEntity -> EditorIssue(
            code = issue.code,
            message = "No se puede eliminar: se está usando en " +
                    "${issue.referencedBy.joinToString(", ") { readableReference(it) }}. " +
                    "Sustituye esas referencias o elimínalas primero.",
            actionSuggested = "Sustituir la referencia",
            technicalDetail = "reference.blocked_delete entityId=${issue.entityId} " +
                    "referencedBy=${issue.referencedBy.joinToString("|")}",
        )
    }

    /**
     * Maps the issues in their original order, one EditorIssue per issue; a result with no issues
     * gives an empty list.
     */
    fun describeAll(validation: ValidationResult): List<EditorIssue> =
        validation.issues.map(::describe)

    /**
     * Used only by the ReferencedEntity branch to turn each referencedBy entry into words,
     * checking the prefix: "medley:x" becomes "un popurrí" and "event:x" becomes "un concierto".
     */
    private fun readableReference(reference: String): String = when {
        reference.startsWith("medley:") -> "un popurrí"
        // Any other reference string is returned unchanged, so it appears as written in the
        // message text.
        reference.startsWith("event:") -> "un concierto"
        else -> reference
    }

    // ── Operaciones del editor ────────────────────────────────────

    val SONG_SAVED = Feedback("Canción guardada")
    /**
     * A confirmation, not an error. Its text says the draft becomes playable once it has sections
     * and tempo, the same two gaps the MissingSections and MissingBaseTempo messages describe.
     */
    val SONG_SAVED_AS_DRAFT = Feedback(
        "Guardada como borrador. Podrás tocarla cuando tenga secciones y tempo."
    )
    /**
     * Save confirmations for medleys and concerts, both with isError left false.
     */
    val MEDLEY_SAVED = Feedback("Popurrí guardado")
    val EVENT_SAVED = Feedback("Concierto guardado")

    /**
     * Confirmations for section operations, each a plain Feedback without the error flag.
     */
    val SECTION_ADDED = Feedback("Sección añadida")
    val SECTION_DUPLICATED = Feedback("Sección duplicada")
    val SECTION_DELETED = Feedback("Sección eliminada")

    /**
     * Confirmations for placing and removing a chord.
     */
    val CHORD_SET = Feedback("Acorde colocado")
    val CHORD_REMOVED = Feedback("Acorde quitado")

    /**
     * Confirmations for adding and removing a cue, named "Guía" in the visible text.
     */
    val CUE_ADDED = Feedback("Guía añadida")
    val CUE_REMOVED = Feedback("Guía quitada")

    /**
     * Confirms that pending edits were thrown away rather than saved.
     */
    val REVERTED = Feedback("Cambios descartados")

    // ── Deshacer/rehacer ──────────────────────────────────────────

    val UNDONE = Feedback("Deshecho")
    /**
     * Confirmation texts for a redo step and, on the line above, for an undo step. Neither carries
     * the error flag.
     */
    val REDONE = Feedback("Rehecho")

    // ── Errores de operación ──────────────────────────────────────

    val TITLE_REQUIRED = Feedback(
        "La canción necesita un título para guardarse",
        isError = true,
    )

    /**
     * Its text is identical to the constant TEXTO_DE_LECTURA_FALLIDA below. The two are separate
     * literals, so editing one leaves the other unchanged.
     */
    val LECTURA_FALLIDA = Feedback(
        "No fue posible cargar la información. Inténtalo de nuevo.",
        isError = true,
    )

    /** Lo que se lee cuando no se pudo cargar nada. */
    const val TEXTO_DE_LECTURA_FALLIDA = "No fue posible cargar la información. Inténtalo de nuevo."

    /** El botón que devuelve a intentarlo. */
    const val ACCION_REINTENTAR_LECTURA = "Intentarlo de nuevo"

    /**
     * Error shown when a section has no name. The text names the only section type that may stay
     * unnamed.
     */
    val SECTION_NAME_REQUIRED = Feedback(
        "Una sección necesita un nombre. Solo las de tipo «Seccion» pueden quedarse sin él.",
        isError = true,
    )

    /**
     * Flagged as an error, although its text describes a consequence: deleting the section leaves
     * the medley that uses it marked until it is repaired.
     */
    val DUPLICATE_SECTION_WILL_BREAK_MEDLEY = Feedback(
        "Esta sección se usa en un popurrí. Si la eliminas, el popurrí " +
                "quedará marcado hasta que lo arregles.",
        isError = true,
    )

    /**
     * Builds the error from the measure numbers exactly as given, with no one-based shift.
     * sorted() returns a new ascending list, so the caller's list is not reordered. For example,
     * [3, 1] gives "...desaparecerían con ellos: compás 1, compás 3. Quita...". An empty list
     * leaves nothing between the colon and the period.
     */
    fun measureCountWouldLoseChords(compases: List<Int>) = Feedback(
        // Los números de compás se ordenan antes de enseñarlos.
        text = "Esos compases tienen acordes y desaparecerían con ellos: " +
                compases.sorted().joinToString(", ") { "compás $it" } +
                ". Quita esos acordes o muévelos a un compás que se quede, " +
                "y vuelve a intentarlo.",
        isError = true,
    )

    /**
     * Same sorting as the builder above, but each number is written as "el compás N" inside the
     * opening phrase. For example, [4, 2] gives "En el compás 2, el compás 4 quedarían dos acordes
     * en el mismo sitio...".
     */
    fun measureWouldCollapseChords(compases: List<Int>) = Feedback(
        text = "En ${compases.sorted().joinToString(", ") { "el compás $it" }} " +
                "quedarían dos acordes en el mismo sitio y uno taparía al otro. " +
                "Quita o mueve uno de ellos, y vuelve a intentarlo.",
        isError = true,
    )

    /** Fallo genérico de guardado. Nunca muestra la excepción cruda. */
    fun saveFailed(kind: String, @Suppress("UNUSED_PARAMETER") detail: String) = Feedback(
        "No se pudo guardar $kind. Tu trabajo sigue en pantalla: vuelve a intentarlo.",
        isError = true,
    )

    /** El registro que abrió ya no existe. */
    fun notFound(kind: String) = Feedback(
        "$kind ya no existe. Es posible que se haya eliminado en otra pantalla.",
        isError = true,
    )

    /** Mensaje para la pantalla, con la marca de error. */
    data class Feedback(val text: String, val isError: Boolean = false)
}
