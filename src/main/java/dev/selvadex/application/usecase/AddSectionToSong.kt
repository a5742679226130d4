package dev.selvadex.application.usecase

import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Inserta una sección (ya sea adjunta o recién creada) en la canción.
 */
class AddSectionToSong(
    private val songs: SongRepository,
    private val idGenerator: IdGenerator,
) {

    /**
     * Inserta [section] en la posición [atIndex] (o al final si es null).
     *
     * Si la canción no existe, devuelve un rechazo con [ValidationIssue.MissingSections].
     * Si [atIndex] está fuera de rango, lanza [IllegalArgumentException].
     */
    suspend fun execute(songId: SongId, section: Section, atIndex: Int? = null): DomainOutcome<Song> {
        val song = songs.byId(songId) ?: return DomainOutcome.Rejected(
            ValidationResult.of(listOf(ValidationIssue.MissingSections(songId.value))),
        )
        val targetIndex = atIndex ?: song.sections.size
        // The upper bound is inclusive because inserting at size appends; an index outside it
        // throws instead of returning a rejection.
        require(targetIndex in 0..song.sections.size) {
            "Indice de insercion fuera de rango: $targetIndex"
        }
        // Inserts into a copy, so the loaded song is left unchanged and only the saved copy holds
        // the new section.
        val newSections = song.sections.toMutableList().apply { add(targetIndex, section) }
        val updated = song.copy(sections = newSections)
        songs.save(updated)
        return DomainOutcome.Success(updated)
    }

    /**
     * Crea una sección desde un [CreateSection.Input] y la inserta al final de la canción.
     */
    suspend fun appendNew(songId: SongId, input: CreateSection.Input): DomainOutcome<Song> {
        // The section is built before the song is looked up, so it is discarded if the song is
        // missing.
        val section = CreateSection(idGenerator).execute(input)
        return execute(songId, section, atIndex = null)
    }
}
