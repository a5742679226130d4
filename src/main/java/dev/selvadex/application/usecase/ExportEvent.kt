package dev.selvadex.application.usecase

import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.TargetRef

/**
 * Exportiert ein Event. Mit `selfContained` (Default `true`) werden die vom Event
 * referenzierten Songs und Medleys – samt der Songs aus den Medley-Segmenten –
 * eingebettet. Referenzen, die sich nicht auflösen lassen, landen mit ihrer ID in
 * `unresolved`.
 */
class ExportEvent(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val codec: ContentCodecPort,
) {
    data class Output(
        val json: String,
        val embeddedSongIds: List<String>,
        val embeddedMedleyIds: List<String>,
        val unresolved: List<String>,
        /** Eingebettete Songs/Medleys, vom Codec serialisiert (id → JSON). */
        val embeddedContent: Map<String, String> = emptyMap(),
    ) {
        /** Vollständig = keine Referenz ist unaufgelöst. */
        val isComplete: Boolean get() = unresolved.isEmpty()
    }

    /**
     * With selfContained false, references are still checked and unresolved is filled, but nothing
     * is embedded.
     */
    suspend fun execute(
        eventId: EventId,
        selfContained: Boolean = true,
    ): Output? {
        // A missing event yields null rather than an empty Output.
        val event = events.byId(eventId) ?: return null

        val wantedSongs = mutableListOf<SongId>()
        val wantedMedleys = mutableListOf<MedleyId>() // direkt referenzierte Medleys
        val unresolved = mutableListOf<String>()
        val segmentSongs = mutableListOf<SongId>() // Songs aus den Segmenten der Medleys

        for (item in event.items) {
            when (val target = item.target) {
                is TargetRef.ToSong -> {
                    // Every unresolvable item adds its ID, so a target referenced twice appears
                    // twice in unresolved.
                    if (songs.byId(target.songId) == null) unresolved += target.songId.value
                    else wantedSongs += target.songId
                }
                is TargetRef.ToMedley -> {
                    // Segment songs are checked here too; one that cannot be loaded enters
                    // unresolved with its ID.
                    val medley = medleys.byId(target.medleyId)
                    if (medley == null) unresolved += target.medleyId.value
                    else {
                        wantedMedleys += target.medleyId
                        // Ein Medley enthält seine Song-Segmente: die mit einbetten.
                        medley.segments.forEach {
                            if (songs.byId(it.source.songId) == null) unresolved += it.source.songId.value
                            else segmentSongs += it.source.songId
                        }
                    }
                }
            }
        }

        // Direct songs come first, then segment songs, and distinct keeps first occurrences.
        // Example: songs A, A plus segments A, B embed A and B once each.
        val embeddedSongs = if (selfContained) (wantedSongs + segmentSongs).distinct().mapNotNull { songs.byId(it) } else emptyList()
        val embeddedMedleys = if (selfContained) wantedMedleys.distinct().mapNotNull { medleys.byId(it) } else emptyList()

        val json = codec.encodeEvent(
            event = event,
            embeddedSongs = embeddedSongs,
            embeddedMedleys = embeddedMedleys,
        )
        // Die eingebetteten Songs/Medleys serialisiert der Codec.
        val embeddedContent = buildMap {
            embeddedSongs.forEach { put(it.id.value, codec.encodeSong(it)) }
            // Each medley is encoded with the full embedded song list, not only its own segments.
            embeddedMedleys.forEach { put(it.id.value, codec.encodeMedley(it, embeddedSongs)) }
        }
        return Output(
            json = json,
            embeddedSongIds = embeddedSongs.map { it.id.value },
            embeddedMedleyIds = embeddedMedleys.map { it.id.value },
            unresolved = unresolved,
            embeddedContent = embeddedContent,
        )
    }
}
