package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.TimingContentPort
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.timing.timeline.Timeline
import dev.selvadex.timing.timeline.TimelineBuildResult
import dev.selvadex.timing.timeline.TimelineBuilder

/**
 * Construye el Timeline de un Event. Ensambla su SnapshotTimelineContent resolviendo,
 * por cada EventItem, su target (Song directa o Medley con sus Songs) vía los puertos
 * y le pasa el snapshot al TimelineBuilder.
 */
class BuildEventTimeline(
    private val events: EventRepository,
    private val content: TimingContentPort,
) {
    sealed interface Result {
        data class Built(val timeline: Timeline, val snapshot: SnapshotTimelineContent) : Result
        data class Impossible(val problems: List<String>) : Result
    }

    /** Carga el Event y su contenido y construye su Timeline. */
    suspend fun execute(
        eventId: EventId,
        liveTempoOverrides: Map<EventItemId, Tempo> = emptyMap(),
    ): Result {
        // If the Event is missing, nothing else is loaded.
        val event = events.byId(eventId) ?: return Result.Impossible(listOf("El Event $eventId no existe"))
        val (snapshot, problems) = loadSnapshot(event)
        // The builder only runs on a complete snapshot. Every missing target from every item is
        // reported together, not just the first one.
        if (problems.isNotEmpty()) return Result.Impossible(problems)

        return when (val built = TimelineBuilder.build(event, snapshot, liveTempoOverrides)) {
            is TimelineBuildResult.Impossible ->
                Result.Impossible(built.validation.issues.map { issue -> "${issue.code}: $issue" })
            is TimelineBuildResult.Built ->
                Result.Built(built.timeline, snapshot)
        }
    }

    /**
     * Ensambla el SnapshotTimelineContent resolviendo cada EventItem a su Song directa
     * o a su Medley con todas sus Songs, usando el puerto de contenido de timing.
     */
    private suspend fun loadSnapshot(event: Event): Pair<SnapshotTimelineContent, List<String>> {
        // Insertion order follows the first appearance of each target in event.items.
        val songs = LinkedHashMap<SongId, Song>()
        val medleys = LinkedHashMap<MedleyId, Medley>()
        val problems = ArrayList<String>()

        for (item in event.items) {
            when (val target = item.target) {
                is TargetRef.ToMedley -> {
                    // A Medley's Songs are loaded only when that Medley first appears.
                    if (target.medleyId !in medleys) {
                        val medley = content.loadMedley(target.medleyId)
                        // A missing Medley is never cached, so each item pointing to it loads it
                        // again and adds its own problem.
                        if (medley == null) {
                            problems += "Item ${item.id}: el Medley ${target.medleyId} no existe"
                        } else {
                            medleys[target.medleyId] = medley
                            // Todas las Songs del Medley.
                            for (song in content.loadSongsOf(medley)) {
                                // A Song shared by several Medleys is replaced by the latest load.
                                // Its position in the map stays where it was first inserted.
                                songs[song.id] = song
                            }
                        }
                    }
                }
                is TargetRef.ToSong -> {
                    // A Song already loaded through an earlier Medley is not fetched again.
                    if (target.songId !in songs) {
                        val song = content.loadSong(target.songId)
                        if (song == null) {
                            problems += "Item ${item.id}: la Song ${target.songId} no existe"
                        } else {
                            songs[target.songId] = song
                        }
                    }
                }
            }
        }

        return SnapshotTimelineContent(songs, medleys) to problems
    }
}
