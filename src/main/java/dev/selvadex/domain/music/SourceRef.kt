package dev.selvadex.domain.music

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId

/**
 * Referencia a un segmento contiguo de secciones de una [Song].
 *
 * @property startSectionId sección donde entra.
 * @property endSectionId   sección donde termina.
 */
data class SourceRef(
    val songId: SongId,
    val startSectionId: SectionId,
    val endSectionId: SectionId,
) {
    companion object {
        /** Referencia a la canción entera, de la primera a la última sección. */
        fun wholeSong(song: Song): SourceRef {
            // A song with no sections has no first or last id. For a one-section song, start and
            // end are the same id.
            require(song.sections.isNotEmpty()) {
                "No se puede referenciar una Song sin secciones: ${song.id}"
            }
            return SourceRef(
                songId = song.id,
                startSectionId = song.sections.first().id,
                endSectionId = song.sections.last().id,
            )
        }
    }
}
