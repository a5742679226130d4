/*
 * Validates a song and saves it through the repository, returning success or rejection.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.validation.DomainOutcome

class SaveSong(private val songs: SongRepository) {
    suspend fun execute(song: Song): DomainOutcome<Song> {
        val validation = song.validate()
        // Rejects only when issues exist and the song is executable, so non-executable songs are
        // saved despite issues.
        if (validation.hasIssues && song.isExecutable()) return DomainOutcome.Rejected(validation)
        songs.save(song)
        return DomainOutcome.Success(song)
    }
}
