/*
 * Creates a Song holding exactly one Section and stores it: execute validates the title and
 * measure count, builds the section with a SectionId from newId, builds the song with a separate
 * id from newSongId, saves it through SongRepository and returns that same object.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator

/** Crear una [Song] con su titulo y su PRIMERA seccion (con su duracion, obligatoria). */
class CreateSong(
    private val songs: SongRepository,
    private val idGenerator: IdGenerator,
) {

    data class Input(
        val title: String,
        val firstSectionName: String,
        val firstSectionKind: SectionKind = SectionKind.VERSE,
        val firstSectionMeasures: Int,           // obligatorio (A-D2)
        val measureStructure: MeasureStructure = MeasureStructure(),
        val baseTempo: Tempo? = null,
        val baseKey: Key? = null,
        val firstSectionRepeat: RepeatSpec = RepeatSpec.NONE,
        val defaultCues: List<Cue> = emptyList(),
        val notes: String? = null,
    )

    suspend fun execute(input: Input): Song {
        /**
         * isNotBlank rejects both "" and whitespace-only titles such as "   "; trimming happens
         * only later, when the title is stored on the Song.
         */
        require(input.title.isNotBlank()) { "El titulo es obligatorio para crear una Song" }
        require(input.firstSectionMeasures >= 1) {
            "La duracion de la seccion es obligatoria al crearla (A-D2): ${input.firstSectionMeasures}"
        }
        /**
         * Only kind, name, duration, structure and repeat are passed here; the other Section
         * parameters keep their own defaults, and defaultCues go to the Song rather than into this
         * section.
         */
        val section = Section(
            id = SectionId(idGenerator.newId()),
            kind = input.firstSectionKind,
            name = input.firstSectionName,
            duration = Duration.Measured(input.firstSectionMeasures),
            structure = input.measureStructure,
            repeat = input.firstSectionRepeat,
        )
        val song = Song(
            id = idGenerator.newSongId(),
            title = input.title.trim(),
            sections = listOf(section),
            baseTempo = input.baseTempo,
            baseKey = input.baseKey,
            defaultCues = input.defaultCues,
            notes = input.notes,
        )
        /**
         * The save runs before the return, so if it throws, the exception reaches the caller and
         * no Song is returned.
         */
        songs.save(song)
        return song
    }
}
