package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ObyBundle
import dev.selvadex.application.port.ObyFileCodecPort
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef

/**
 * Export use cases. Build an `.oby` bundle of the requested **root** and
 * populate its **internal closure** from the repositories:
 *
 *  - Song    → the song.
 *  - Medley  → the medley + every distinct song it references.
 *  - Concert → the event + every song/medley its items target (closure computed
 *              here; the `selfContained` flag picks how far it expands).
 *  - Repertoire → the whole library (full backup).
 *
 * Unresolved refs (referenced but absent from the library) are omitted from the
 * content and reported.
 *
 * Serialization goes through [ObyFileCodecPort], file naming through [NombreDeArchivoOby].
 */
class ExportOby(
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val events: EventRepository,
    private val codec: ObyFileCodecPort,
    private val producer: String = "SelvaDex",
) {
    /** A built, ready-to-save `.oby`. */
    data class Output(
        val texto: String,
        val nombre: String,
        val rootKind: ObyRootKind,
        val rootTitle: String,
        val songCount: Int,
        val medleyCount: Int,
        val concertCount: Int,
        /** Refs referenced but not exported (absent from the library). Empty = complete. */
        val unresolved: List<String>,
    ) {
        /**
         * True when every referenced song or medley was found and included.
         */
        val isComplete: Boolean get() = unresolved.isEmpty()
    }

    /** Result of an export: a built [Ready] file, or a [Failed] serialization. */
    sealed interface Result {
        data class Ready(val output: Output) : Result
        data class Failed(val reason: SerializationFailure, val message: String) : Result

        /** Requested root not found in the library; nothing built. */
        data object NotFound : Result
    }

    /** Export a single song. */
    suspend fun song(songId: SongId, exportedAtEpochMs: Long? = null): Result {
        // A missing root returns before the codec runs, so nothing is encoded or named.
        val song = songs.byId(songId) ?: return Result.NotFound
        return escribir(
            ObyBundle(
                rootKind = ObyRootKind.SONG,
                rootId = song.id.value,
                rootTitle = song.title,
                songs = listOf(song),
                exportedAtEpochMs = exportedAtEpochMs,
                producer = productor(),
            ),
        )
    }

    /** Export a medley with every distinct song its segments reference. */
    suspend fun medley(medleyId: MedleyId, exportedAtEpochMs: Long? = null): Result {
        val medley = medleys.byId(medleyId) ?: return Result.NotFound
        val (cancionesDelMedley, ausentes) = cancionesDe(listOf(medley))
        return escribir(
            ObyBundle(
                rootKind = ObyRootKind.MEDLEY,
                rootId = medley.id.value,
                rootTitle = medley.title,
                songs = cancionesDelMedley,
                medleys = listOf(medley),
                exportedAtEpochMs = exportedAtEpochMs,
                producer = productor(),
            ),
            ausentes,
        )
    }

    /**
     * Export an event. With [selfContained] every song/medley its items target is
     * inlined, together with the songs of those medleys. Unselected, the bundle
     * carries only the event. Dangling targets are reported in [Output.unresolved]
     * either way.
     */
    suspend fun concert(
        eventId: EventId,
        selfContained: Boolean = true,
        exportedAtEpochMs: Long? = null,
    ): Result {
        val event = events.byId(eventId) ?: return Result.NotFound
        val songsDelEvento = mutableListOf<Song>()
        val medleysResueltos = mutableListOf<Medley>()
        val ausentes = mutableListOf<String>()
        // This loop runs before the selfContained check, so dangling direct targets are reported
        // even when the bundle carries only the event.
        for (item in event.items) {
            when (val t = item.target) {
                is TargetRef.ToSong ->
                    songs.byId(t.songId)?.let(songsDelEvento::add) ?: ausentes.add(t.songId.value)
                is TargetRef.ToMedley ->
                    medleys.byId(t.medleyId)?.let(medleysResueltos::add) ?: ausentes.add(t.medleyId.value)
            }
        }
        // The unresolved list here covers direct targets only. Songs missing from resolved medleys
        // are checked only in the self-contained branch below.
        if (!selfContained) {
            // Carries only the event.
            return escribir(
                ObyBundle(
                    rootKind = ObyRootKind.CONCERT,
                    rootId = event.id.value,
                    rootTitle = event.title,
                    events = listOf(event),
                    exportedAtEpochMs = exportedAtEpochMs,
                    producer = productor(),
                ),
                ausentes,
            )
        }
        // Only medleys that resolved contribute songs. Missing medley ids were already recorded by
        // the loop.
        val (cancionesDeMedleys, ausentesMedleys) = cancionesDe(medleysResueltos)
        // Direct targets come first, so a song both targeted by an item and used in a medley keeps
        // its direct position. E.g. items [song A, medley M] with M segments [A, B] give songs [A,
        // B].
        val cierreSongs = (songsDelEvento + cancionesDeMedleys).distinctBy { it.id }
        // An event may target the same medley from several items, and the loop above adds it once
        // per item.
        val cierreMedleys = medleysResueltos.distinctBy { it.id }
        return escribir(
            ObyBundle(
                rootKind = ObyRootKind.CONCERT,
                rootId = event.id.value,
                rootTitle = event.title,
                songs = cierreSongs,
                medleys = cierreMedleys,
                events = listOf(event),
                exportedAtEpochMs = exportedAtEpochMs,
                producer = productor(),
            ),
            ausentes + ausentesMedleys,
        )
    }

    /** Export the whole library (full backup). */
    suspend fun repertoire(exportedAtEpochMs: Long? = null): Result {
        val todasSongs = songs.all()
        val todosMedleys = medleys.all()
        val todosEventos = events.all()
        // No closure beyond the library itself; flag any dangling refs for the report.
        val songIds = todasSongs.map { it.id }.toSet()
        val medleyIds = todosMedleys.map { it.id }.toSet()
        val ausentes = mutableListOf<String>()
        // Repertoire does no lookups and checks membership against the loaded library, so a ref is
        // dangling only if its id is absent from what all() returned.
        todosMedleys.forEach { m -> m.segments.forEach { s -> if (s.source.songId !in songIds) ausentes.add(s.source.songId.value) } }
        todosEventos.forEach { ev ->
            ev.items.forEach { it ->
                when (val t = it.target) {
                    is TargetRef.ToMedley -> if (t.medleyId !in medleyIds) ausentes.add(t.medleyId.value)
                    is TargetRef.ToSong -> if (t.songId !in songIds) ausentes.add(t.songId.value)
                }
            }
        }
        return escribir(
            ObyBundle(
                rootKind = ObyRootKind.REPERTOIRE,
                rootId = REPERTOIRE_ROOT_ID,
                rootTitle = "Repertorio",
                songs = todasSongs,
                medleys = todosMedleys,
                events = todosEventos,
                exportedAtEpochMs = exportedAtEpochMs,
                producer = productor(),
            ),
            ausentes,
        )
    }

    /** Distinct, in-order songs referenced by [popurris]; unresolved ids reported. */
    private suspend fun cancionesDe(popurris: List<Medley>): Pair<List<Song>, List<String>> {
        // distinct keeps first-appearance order across all segments, so each song id is looked up
        // once.
        val ids = popurris.flatMap { it.segments }.map { it.source.songId }.distinct()
        val encontradas = mutableListOf<Song>()
        val ausentes = mutableListOf<String>()
        // MutableList.add returns true, so the elvis branch runs only when byId returns null.
        ids.forEach { id -> songs.byId(id)?.let(encontradas::add) ?: ausentes.add(id.value) }
        return encontradas to ausentes
    }

    /**
     * Counts reflect what the bundle carries, not what was referenced. A codec failure returns
     * Failed and no file name is built. Duplicate unresolved ids from several items or segments
     * are collapsed here.
     */
    private fun escribir(bundle: ObyBundle, ausentes: List<String> = emptyList()): Result =
        when (val s = codec.encode(bundle)) {
            is SerializationOutcome.Success -> Result.Ready(
                Output(
                    texto = s.value,
                    nombre = NombreDeArchivoOby.para(bundle.rootKind, bundle.rootTitle),
                    rootKind = bundle.rootKind,
                    rootTitle = bundle.rootTitle,
                    songCount = bundle.songs.size,
                    medleyCount = bundle.medleys.size,
                    concertCount = bundle.events.size,
                    unresolved = ausentes.distinct(),
                ),
            )
            is SerializationOutcome.Failure -> Result.Failed(s.reason, s.message)
        }

    private fun productor(): String = producer

    companion object {
        /**
         * A repertoire has no single root entity, so this fixed id stands in as its rootId.
         */
        const val REPERTOIRE_ROOT_ID = "repertoire"
    }
}
