package dev.selvadex.domain.music

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Una canción: una secuencia ordenada de [Section]s.
 *
 * ## Borradores
 * Una Song puede existir sin terminar («draft»): sin secciones, sin tempo base
 * o con alguna sección no ejecutable. No se inventa tempo ni cifrado; lo que
 * falta aparece como [ValidationIssue]s en [validate].
 *
 * Invariantes que sí se exigen siempre:
 *  - El título no está vacío.
 *  - Los ids de sección son únicos dentro de la Song.
 */
data class Song(
    val id: SongId,
    val title: String,
    val sections: List<Section>,
    /** Tempo base de la canción. Null en un borrador incompleto. */
    val baseTempo: Tempo?,
    /** Key base de la canción. Null si aún no se conoce. */
    val baseKey: Key?,
    val defaultCues: List<Cue> = emptyList(),
    val audioRef: AudioRef? = null,
    val notes: String? = null,
) {
    // region Borradores y ejecución
    /**
     * ¿Puede ejecutarse en vivo? Requiere secciones, un tempo base y que TODA
     * sección sea ejecutable. Una Song que no cumpla esto es un borrador.
     */
    fun isExecutable(): Boolean =
        sections.isNotEmpty() && baseTempo != null && sections.all { it.isExecutable }

    /** Inverso de [isExecutable]. */
    val isDraft: Boolean get() = !isExecutable()

    /** Busca una sección por id, o null si no existe. */
    fun sectionById(sectionId: SectionId): Section? = sections.firstOrNull { it.id == sectionId }

    /**
     * Largo total de la canción en MTU: la suma del largo de sus secciones.
     * 0 si no hay secciones; null si ALGUNA sección no tiene largo en MTU.
     */
    val mtuLength: Int?
        get() {
            if (sections.isEmpty()) return 0
            var total = 0
            // Returns null from the getter at the first section with no MTU length; otherwise
            // lengths add, e.g. sections of 16 and 32 MTU give 48.
            for (s in sections) total += s.mtuLength() ?: return null
            return total
        }

    /**
     * Valida la coherencia estructural. Devuelve el acumulado de problemas,
     * recolectando TODO en una pasada.
     */
    fun validate(): ValidationResult = buildList {
        // Missing sections and a missing base tempo are reported as issues, never thrown, so a
        // draft still validates.
        if (sections.isEmpty()) add(ValidationIssue.MissingSections(id.value))
        if (baseTempo == null) add(ValidationIssue.MissingBaseTempo(id.value))
        for (s in sections) {
            for (chord in s.chords) {
                // Coherencia con el compás: un acorde fijado a un compás que
                // no existe en la sección.
                val d = s.duration
                // Only measured durations have a count to check; measureIndex is zero-based, so
                // with 4 measures index 4 is already outside.
                if (d is Duration.Measured && chord.measureIndex >= d.measureCount) {
                    add(ValidationIssue.ChordOutsideSection(id.value, s.id.value, chord.measureIndex, d.measureCount))
                }
            }
            // Coherencia interna de la sección: un acorde fuera de su MTU.
            for (chord in s.chords) {
                val inMeasure = s.mtuPerMeasureAt(chord.measureIndex)
                // mtuInMeasure is an offset inside the measure, so it must be strictly below that
                // measure's MTU count.
                if (chord.mtuInMeasure >= inMeasure) {
                    add(ValidationIssue.ChordOutsideMeasure(id.value, s.id.value, chord.measureIndex, chord.mtuInMeasure, inMeasure))
                }
            }
        }
    }.let(ValidationResult::of)
    // endregion

    // region Construcción
    init {
        // These checks run on every construction, copy() included, and throw
        // IllegalArgumentException for a blank title or a repeated section id.
        require(title.isNotBlank()) { "El titulo de una Song no puede estar vacio" }
        // Los ids de sección deben ser únicos: se navega y se apunta por id.
        require(sections.map { it.id }.toSet().size == sections.size) {
            "Una Song no puede tener dos secciones con el mismo id"
        }
    }
    // endregion
}
