package dev.selvadex.domain.music

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * El Medley es una cadena secuencial de [Segment].
 *
 * `tempoOverride` / `keyOverride` son opcionales: sin override quedan en
 * `null`. [notes] es texto libre opcional.
 */
data class Medley(
    val id: MedleyId,
    val title: String,
    val segments: List<Segment>,
    val tempoOverride: Tempo? = null,
    val keyOverride: Key? = null,
    val notes: String? = null,
) {
    init {
        require(title.isNotBlank()) { "El titulo de un Medley no puede estar vacio" }
        // Comparing the distinct-id count with the list size rejects any repeated segment id, e.g.
        // three segments with ids a, b, a give 2 != 3.
        require(segments.map { it.id }.toSet().size == segments.size) {
            "Un Medley no puede tener dos segmentos con el mismo id"
        }
    }

    /** Un Medley sin segmentos no es ejecutable. */
    fun isExecutable(): Boolean = segments.isNotEmpty()

    /**
     * Valida los segmentos en orden: referencias de song sin resolver, rangos
     * de secciones no encontrados o invertidos y secciones abiertas dentro del
     * material del Medley (solo se admite una seccion abierta al final del
     * ultimo segmento).
     *
     * [songs] resuelve cada referencia; si devuelve `null` se reporta
     * `UnresolvedSongReference`.
     */
    fun validate(songs: (SongId) -> Song?): ValidationResult {
        val issues = mutableListOf<ValidationIssue>()
        // An empty Medley still returns a result, with this as its only issue, because the loop
        // below never runs.
        if (segments.isEmpty()) {
            issues += ValidationIssue.MissingSegments(medleyId = id.value)
        }
        segments.forEachIndexed { segmentIndex, segment ->
            val song = songs(segment.source.songId)
            if (song == null) {
                issues += ValidationIssue.UnresolvedSongReference(
                    medleyId = id.value,
                    segmentId = segment.id.value,
                    songId = segment.source.songId.value,
                )
                // An unresolved song ends the checks for this segment only, so each segment
                // reports at most one reference or range issue.
                return@forEachIndexed
            }

            val orderedSectionIds = song.sections.map { it.id }
            val startIndex = orderedSectionIds.indexOf(segment.source.startSectionId)
            val endIndex = orderedSectionIds.indexOf(segment.source.endSectionId)

            // Both ids must be found before subList, or a -1 index would throw instead of
            // reporting an issue.
            if (startIndex < 0 || endIndex < 0) {
                issues += ValidationIssue.UnresolvedSectionRange(
                    medleyId = id.value,
                    segmentId = segment.id.value,
                    songId = song.id.value,
                )
                return@forEachIndexed
            }
            // An equal start and end is allowed and means a single section.
            if (endIndex < startIndex) {
                issues += ValidationIssue.InvertedSectionRange(medleyId = id.value, segmentId = segment.id.value)
                return@forEachIndexed
            }

            val isLastSegment = segmentIndex == segments.lastIndex
            // The end of subList is exclusive, hence the +1: start 1 and end 3 take sections 1, 2
            // and 3.
            val rangeSections = song.sections.subList(startIndex, endIndex + 1)
            rangeSections.forEachIndexed { sectionIndexInRange, section ->
                if (!section.isOpen) return@forEachIndexed
                // An open section is accepted only as the final section of the final segment.
                val isTailOfLastSegment = isLastSegment && sectionIndexInRange == rangeSections.lastIndex
                if (!isTailOfLastSegment) {
                    issues += ValidationIssue.OpenSectionInsideMedley(
                        medleyId = id.value,
                        segmentId = segment.id.value,
                        sectionId = section.id.value,
                    )
                }
            }
        }
        return ValidationResult.of(issues)
    }
}
