package dev.selvadex.application.live

import dev.selvadex.application.port.AudioSample
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TimeAudio
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.timing.clock.MusicalClock
import dev.selvadex.timing.timeline.TimelineBuildResult
import dev.selvadex.timing.timeline.TimelineBuilder
import dev.selvadex.timing.timeline.TimelineContent
import dev.selvadex.timing.timeline.TimelineTooLargeException

/**
 * Puerta de Live: abre conciertos, piezas sueltas y popurrís sueltos.
 *
 * NUNCA se toca un repertorio imposible. El resultado del constructor de timeline actúa aquí como barrera:
 * [TimelineBuildResult.Impossible] aborta la apertura.
 */
class LiveSessionGateway(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val timeSource: MonotonicTimeSource,
) {
    suspend fun open(
        eventId: EventId,
        audio: TimeAudio,
        tempoOverrides: Map<EventItemId, Tempo> = emptyMap(),
        deviceId: DeviceId = DeviceId("local"),
    ): LiveOpenResult {
        val event = events.byId(eventId) ?: return LiveOpenResult.NotFound
        return openEvent(event, audio, tempoOverrides, deviceId)
    }

    /** Tocar una pieza suelta: se envuelve en un evento de un solo ítem. */
    suspend fun openSong(
        songId: SongId,
        audio: TimeAudio,
        deviceId: DeviceId = DeviceId("local"),
    ): LiveOpenResult {
        val song = songs.byId(songId) ?: return LiveOpenResult.NotFound
        // Event and item ids are derived from the song id, so opening the same song again produces
        // the same ids.
        val event = Event(
            id = EventId("oby-solo-${songId.value}"),
            title = song.title,
            items = listOf(
                EventItem(
                    id = EventItemId("oby-solo-item-${songId.value}"),
                    target = TargetRef.ToSong(songId = songId),
                ),
            ),
        )
        // A solo piece takes no tempo overrides, so it plays at its own tempo.
        return openEvent(event, audio, emptyMap(), deviceId)
    }

    /** Tocar un popurrí suelto: idéntico truco, pero el ítem apunta al popurrí. */
    suspend fun openMedley(
        medleyId: MedleyId,
        audio: TimeAudio,
        deviceId: DeviceId = DeviceId("local"),
    ): LiveOpenResult {
        val medley = medleys.byId(medleyId) ?: return LiveOpenResult.NotFound
        val event = Event(
            id = EventId("oby-solo-${medleyId.value}"),
            title = medley.title,
            items = listOf(
                EventItem(
                    id = EventItemId("oby-solo-item-${medleyId.value}"),
                    target = TargetRef.ToMedley(medleyId = medleyId),
                ),
            ),
        )
        return openEvent(event, audio, emptyMap(), deviceId)
    }

    private suspend fun openEvent(
        event: Event,
        audio: TimeAudio,
        tempoOverrides: Map<EventItemId, Tempo>,
        deviceId: DeviceId,
    ): LiveOpenResult {
        // Concierto vacío: no hay nada que tocar. Se rechaza en limpio con un mensaje legible.
        if (event.items.isEmpty()) {
            return LiveOpenResult.NotExecutable(reason = "Este concierto todavía no tiene repertorio. Añade temas antes de entrar en Live.")
        }
        // Material del repertorio: popurrís y canciones, incluidas las de los segmentos de cada popurrí.
        val songIds = mutableSetOf<SongId>()
        val medleyIds = mutableSetOf<MedleyId>()
        for (item in event.items) when (val target = item.target) {
            is TargetRef.ToMedley -> medleyIds += target.medleyId
            is TargetRef.ToSong -> songIds += target.songId
        }
        // Medleys the repository cannot find are dropped here without error; the builder then gets
        // null for them and decides whether that makes the concert impossible.
        val medleys = medleyIds.mapNotNull { id -> this.medleys.byId(id)?.let { id to it } }.toMap()
        // This must run after the medley lookup and before the song lookup, so songs used only
        // inside a medley's segments are loaded too.
        for (medley in medleys.values) medley.segments.forEach { songIds += it.source.songId }
        // Missing songs are dropped the same way, so the maps hold only what actually exists.
        val songs = songIds.mapNotNull { id -> this.songs.byId(id)?.let { id to it } }.toMap()

        // The builder reads only these preloaded maps and makes no repository calls of its own
        // while building.
        val content = SnapshotContent(songs, medleys)

        // Construir el timeline ES la validación.
        val built = try {
            TimelineBuilder.build(event, content, tempoOverrides)
        } catch (_: TimelineTooLargeException) {
            return LiveOpenResult.NotExecutable(reason = "Este repertorio tiene demasiadas repeticiones para poder tocarse. Baja las repeticiones de sus piezas antes de entrar.")
        }

        return when (built) {
            is TimelineBuildResult.Impossible -> LiveOpenResult.NotExecutable(
                reason = "Este concierto no se puede tocar: hay repertorio incompleto o a medio escribir. Repásalo antes de entrar.",
            )
            is TimelineBuildResult.Built -> {
                val clock = MusicalClock(built.timeline, timeSource)
                clock.attachSongs(songs)
                val conductor = LiveConductor(
                    sessionEventId = event.id,
                    sessionEventTitle = event.title,
                    timeline = built.timeline, clock = clock, songs = songs,
                    audio = audio, timeSource = timeSource, deviceId = deviceId,
                )
                // Audio is acquired only when a session is actually returned; the NotFound and
                // NotExecutable paths never acquire it.
                audio.acquire()
                LiveOpenResult.Ready(LiveSession(event, conductor, songs, medleys))
            }
        }
    }

    /**
     * La segunda mitad de la apertura: prepara los samples, precarga los timbres del repertorio y
     * calienta el audio.
     */
    suspend fun prepareAudio(
        session: LiveSession,
        audio: TimeAudio,
        samples: List<AudioSample>,
    ): List<String> {
        // The failed samples are returned to the caller, but preloading and prewarming still run
        // even when some fail.
        val failed = audio.prepare(samples)
        // El repertorio ya existe, así que el instrumento sabe qué timbres pedirá. Se cargan ahora y se
        // prepara el primer render.
        audio.preload(session.conductor.tonesInRepertoire())
        audio.prewarm()
        return failed
    }

    private class SnapshotContent(
        private val songs: Map<SongId, Song>,
        private val medleys: Map<MedleyId, Medley>,
    ) : TimelineContent {
        override fun song(id: SongId) = songs[id]
        override fun medley(id: MedleyId) = medleys[id]
        /**
         * A song used in several segments appears once, and segments whose song was not loaded are
         * skipped.
         */
        override fun songsOf(medley: Medley): List<Song> =
            medley.segments.mapNotNull { songs[it.source.songId] }.distinctBy { it.id }
    }
}
