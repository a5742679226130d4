package dev.selvadex.application.usecase

import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Crea un Medley: secuencia EDITABLE de Segments, cada uno apuntando a una
 * seccion de una Song del catalogo, mas overrides opcionales.
 *
 * Validaciones:
 * - debe haber al menos un segmento;
 * - todo segmento resuelve: su song existe y su rango de secciones existe;
 * - el rango no va invertido.
 *
 * Los segmentos que no resuelven se reportan como issues y el Medley se rechaza.
 */
class CreateMedley(
    private val medleys: MedleyRepository,
    private val songs: SongRepository,
    private val idGenerator: IdGenerator,
) {

    data class Input(
        val title: String,
        val segments: List<SegmentRequest>,
        val tempoOverride: Tempo? = null,
        val keyOverride: Key? = null,
        val notes: String? = null,
    )

    data class SegmentRequest(
        val songId: SongId,
        /** Si es null, el segmento apunta a la primera seccion de la song. */
        val startSectionId: SectionId? = null,
        /** Si es null, el segmento apunta a la ultima seccion de la song. */
        val endSectionId: SectionId? = null,
        val repeat: RepeatSpec = RepeatSpec.NONE,
    )

    suspend fun execute(input: Input): DomainOutcome<Medley> {
        /**
         * A blank title or empty list throws IllegalArgumentException instead of returning
         * Rejected.
         */
        require(input.title.isNotBlank()) { "El titulo de un Medley es obligatorio" }
        require(input.segments.isNotEmpty()) { "Un Medley necesita al menos un segmento" }

        val issues = mutableListOf<ValidationIssue>()
        val segments = mutableListOf<Segment>()

        for (request in input.segments) {
            val song = songs.byId(request.songId)
            if (song == null) {
                // La song no existe en el catalogo.
                issues += ValidationIssue.UnresolvedSongReference(
                    // Ids sentinela: el Medley aun no existe.
                    medleyId = "(nuevo)",
                    segmentId = "(nuevo)",
                    songId = request.songId.value,
                )
                // Without a song there is no section list to check the range against.
                continue
            }
            // This guard must stay before first() and last(), which throw on an empty list.
            if (song.sections.isEmpty()) {
                issues += ValidationIssue.UnresolvedSectionRange(
                    medleyId = "(nuevo)",
                    segmentId = "(nuevo)",
                    songId = song.id.value,
                )
                continue
            }

            // With both ends null the segment spans the whole song.
            val startId = request.startSectionId ?: song.sections.first().id
            val endId = request.endSectionId ?: song.sections.last().id
            val ids = song.sections.map { it.id }
            val startIdx = ids.indexOf(startId)
            val endIdx = ids.indexOf(endId)
            when {
                // indexOf gives -1 for an id not among this song's sections, including an id from
                // another song. Either end missing yields a single issue.
                startIdx < 0 || endIdx < 0 ->
                    issues += ValidationIssue.UnresolvedSectionRange(
                        medleyId = "(nuevo)",
                        segmentId = "(nuevo)",
                        songId = song.id.value,
                    )
                // Equal indices pass, so a segment may cover just one section.
                endIdx < startIdx ->
                    issues += ValidationIssue.InvertedSectionRange(
                        medleyId = "(nuevo)",
                        segmentId = "(nuevo)",
                    )
                else ->
                    segments += Segment(
                        id = SegmentId(idGenerator.newId()),
                        source = SourceRef(song.id, startId, endId),
                        repeat = request.repeat,
                    )
            }
        }

        /**
         * Every request is checked before this point, so one rejection lists all bad segments at
         * once; nothing is saved and no Medley id is drawn.
         */
        if (issues.isNotEmpty()) return DomainOutcome.Rejected(ValidationResult.of(issues))

        /**
         * Segments keep the input order. The title is stored trimmed, since only blank titles are
         * refused above.
         */
        val medley = Medley(
            id = idGenerator.newMedleyId(),
            title = input.title.trim(),
            segments = segments,
            tempoOverride = input.tempoOverride,
            keyOverride = input.keyOverride,
            notes = input.notes,
        )
        /**
         * If save throws, no Success is returned.
         */
        medleys.save(medley)
        return DomainOutcome.Success(medley)
    }
}
