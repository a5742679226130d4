/*
 * Answers read-only repertoire queries over the songs, sections, segments, medleys, events,
 * event_items and chord_events tables and turns the rows into summary objects. Each summary method
 * first reads its parent rows, filtered and ordered by title, and returns early when none match.
 * It then reads all child rows in one query ordered by parent and position and groups them into
 * insertion-ordered maps keyed by parent id. Finally it copies those lists, plus a recomputed
 * executable flag, onto the parents. Event executability depends on the song-structure and medley
 * results, and every query goes through readAll, which binds parameters and collects rows on a
 * reader connection.
 */
package dev.selvadex.data.repository

import androidx.room.useReaderConnection
import androidx.sqlite.SQLiteStatement

import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.OpeningChord
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.SectionSummary
import dev.selvadex.application.port.SongStructureSummary
import dev.selvadex.application.port.SongSummary
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.SectionKind

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adaptador de [RepertoireQueryPort] sobre Room.
 *
 *  - `durationType` como `'MEASURED' | 'OPEN'`.
 *  - un tema sin tempo (`baseTempo` `NULL`) no es ejecutable.
 *  - cada lectura usa su propia conexión de lectura vía `useReaderConnection`.
 *
 * Las lecturas que mapean varias filas agrupadas por padre usan [readAll] y,
 * para valores anulables, `stmt.isNull(i)`.
 */
class RoomRepertoireQuery(
    internal val db: ObyDatabase,
) : RepertoireQueryPort {

    /**
     * The title filter matches anywhere in the title, ignoring case, and a null or empty query
     * returns every song. SQLite gives every :query occurrence the same parameter, so the single
     * list element binds all three.
     */
    override suspend fun songSummaries(query: String?): List<SongSummary> = withContext(Dispatchers.IO) {
        // A song is executable when it has a tempo, at least one section and no MEASURED section
        // without a measure count. For example, tempo 120 and three sections, one of them MEASURED
        // with NULL measureCount, give brokenSections 1 and isExecutable false.
        val bajas = readAll(
            db,
            """
            SELECT s.id, s.title, s.baseTempo, s.baseKey,
                   (SELECT COUNT(*) FROM sections sec WHERE sec.songId = s.id) AS sectionCount,
                   (SELECT COUNT(*) FROM sections sec
                      WHERE sec.songId = s.id
                        AND sec.durationType = 'MEASURED' AND sec.measureCount IS NULL
                   ) AS brokenSections
            FROM songs s
            WHERE (:query IS NULL OR :query = '' OR s.title LIKE '%' || :query || '%' COLLATE NOCASE)
            ORDER BY s.title COLLATE NOCASE
            """,
            listOf(query),
        ) { s ->
            val sectionCount = s.getLong(4).toInt()
            val brokenSections = s.getLong(5)
            SongSummary(
                SongId(s.getText(0)), s.getText(1), sectionCount,
                isExecutable = !s.isNull(2) && sectionCount > 0 && brokenSections == 0L,
                baseTempo = if (s.isNull(2)) null else s.getLong(2).toInt(),
                baseKey = if (s.isNull(3)) null else s.getText(3),
            )
        }
        if (bajas.isEmpty()) return@withContext emptyList()
        val porSong = LinkedHashMap<String, MutableList<SectionKind>>()
        // This reads kinds for every song, not only the matched ones, and ordering by position
        // keeps each list in section order. SectionKind.valueOf throws if a stored kind matches no
        // constant.
        readAll(
            db,
            """
            SELECT songId, kind
            FROM sections
            ORDER BY songId, position
            """,
        ) { s ->
            porSong.getOrPut(s.getText(0)) { mutableListOf() }.add(
                SectionKind.valueOf(s.getText(1)),
            )
        }
        // A song with no sections gets an empty kinds list.
        bajas.map { it.copy(sectionKinds = porSong[it.id.value].orEmpty()) }
    }

    override suspend fun medleySummaries(query: String?): List<MedleySummary> = withContext(Dispatchers.IO) {
        // The isExecutable set here only records that the medley has segments. It is replaced
        // below once the segment ranges are checked.
        val mediosTiempos = readAll(
            db,
            """
            SELECT m.id, m.title,
                   (SELECT COUNT(*) FROM segments sg WHERE sg.medleyId = m.id) AS segmentCount
            FROM medleys m
            WHERE (:query IS NULL OR :query = '' OR m.title LIKE '%' || :query || '%' COLLATE NOCASE)
            ORDER BY m.title COLLATE NOCASE
            """,
            listOf(query),
        ) { s ->
            MedleySummary(
                MedleyId(s.getText(0)), s.getText(1), s.getLong(2).toInt(),
                isExecutable = s.getLong(2) > 0L,
            )
        }
        if (mediosTiempos.isEmpty()) return@withContext emptyList()
        // Holds each song's section ids in position order, so a list index gives the section's
        // rank when validating segment ranges.
        val idsSeccionesPorSong = LinkedHashMap<String, MutableList<String>>()
        readAll(
            db,
            """
            SELECT songId, id
            FROM sections
            ORDER BY songId, position
            """,
        ) { s ->
            idsSeccionesPorSong.getOrPut(s.getText(0)) { mutableListOf() }.add(
                s.getText(1),
            )
        }
        val titulosPorMedley = LinkedHashMap<String, MutableList<String?>>()
        val rotos = LinkedHashMap<String, Int>()
        // The LEFT JOIN keeps segments whose source song does not exist. Their title comes back
        // NULL and stays as a null entry in sources.
        readAll(
            db,
            """
            SELECT sg.medleyId, s.title, sg.sourceSongId, sg.startSectionId, sg.endSectionId
            FROM segments sg
            LEFT JOIN songs s ON s.id = sg.sourceSongId
            ORDER BY sg.medleyId, sg.position
            """,
        ) { s ->
            val medleyId = s.getText(0)
            val songTitle = if (s.isNull(1)) null else s.getText(1)
            titulosPorMedley.getOrPut(medleyId) { mutableListOf() }.add(songTitle)

            val sectionIds = idsSeccionesPorSong[s.getText(2)]
            // indexOf yields -1 when the section is not in that song, and the elvis gives -1 when
            // the song has no sections at all.
            val start = sectionIds?.indexOf(s.getText(3)) ?: -1
            val end = sectionIds?.indexOf(s.getText(4)) ?: -1
            // A segment is broken when its song is missing, either bound is missing, or the range
            // runs backwards. With sections [a, b, c], start b and end a give start 1 and end 0,
            // so it is broken; start equal to end passes.
            if (songTitle == null || start < 0 || end < 0 || end < start) {
                rotos[medleyId] = (rotos[medleyId] ?: 0) + 1
            }
        }
        mediosTiempos.map { tiempo ->
            val songTitles = titulosPorMedley[tiempo.id.value].orEmpty()
            tiempo.copy(
                isExecutable = tiempo.segmentCount > 0 && (rotos[tiempo.id.value] ?: 0) == 0,
                sources = songTitles,
            )
        }
    }

    override suspend fun eventSummaries(query: String?): List<EventSummary> = withContext(Dispatchers.IO) {
        val events = readAll(
            db,
            """
            SELECT e.id, e.title, e.date,
                   (SELECT COUNT(*) FROM event_items i WHERE i.eventId = e.id) AS itemCount
            FROM events e
            WHERE (:query IS NULL OR :query = '' OR e.title LIKE '%' || :query || '%' COLLATE NOCASE)
            ORDER BY e.title COLLATE NOCASE
            """,
            listOf(query),
        ) { s ->
            val itemCount = s.getLong(3).toInt()
            EventSummary(
                EventId(s.getText(0)), s.getText(1),
                if (s.isNull(2)) null else s.getText(2), itemCount,
                isExecutable = itemCount > 0,
            )
        }
        if (events.isEmpty()) return@withContext emptyList()
        // These three lists per event are filled from the same row in the same order, so index i
        // in each refers to the same item.
        val displays = LinkedHashMap<String, MutableList<String?>>()
        val targetIds = LinkedHashMap<String, MutableList<String?>>()
        val targetKinds = LinkedHashMap<String, MutableList<String?>>()
        // The name prefers a non-empty displayName, then the song title for SONG targets, then the
        // medley title for MEDLEY targets. NULLIF turns an empty displayName into NULL so COALESCE
        // skips it, and a target found in neither table gives null.
        readAll(
            db,
            """
            SELECT i.eventId, COALESCE(NULLIF(i.displayName, ''), s.title, m.title) AS nombre,
                   i.targetId, i.targetKind
            FROM event_items i
            LEFT JOIN songs s ON s.id = i.targetId AND i.targetKind = 'SONG'
            LEFT JOIN medleys m ON m.id = i.targetId AND i.targetKind = 'MEDLEY'
            ORDER BY i.eventId, i.position
            """,
        ) { s ->
            val eventId = s.getText(0)
            displays.getOrPut(eventId) { mutableListOf() }.add(
                if (s.isNull(1)) null else s.getText(1),
            )
            targetIds.getOrPut(eventId) { mutableListOf() }.add(
                if (s.isNull(2)) null else s.getText(2),
            )
            targetKinds.getOrPut(eventId) { mutableListOf() }.add(
                if (s.isNull(3)) null else s.getText(3),
            )
        }
        events.map { evento ->
            val ids = targetIds[evento.id.value].orEmpty()
            val kinds = targetKinds[evento.id.value].orEmpty()
            // An event is executable only if it has items and every item's target resolves to an
            // executable song or medley.
            val resuelve = evento.itemCount > 0 && todosLosTemasResuelven(ids, kinds)
            evento.copy(
                isExecutable = resuelve,
                items = displays[evento.id.value].orEmpty(),
                itemTargetIds = ids,
                itemTargetKinds = kinds,
            )
        }
    }

    /**
     * Rebuilds the status of every song and medley on each call and looks each item up by its (id,
     * kind) pair. For ids [x, y] and kinds [SONG, MEDLEY], both x as a song and y as a medley must
     * map to true. A null id or kind, an unknown pair or lists of different length yield false.
     */
    private suspend fun todosLosTemasResuelven(ids: List<String?>, kinds: List<String?>): Boolean {
        if (ids.isEmpty() || ids.size != kinds.size) return false
        val estados = buildMap {
            songStructures().forEach { put(it.id.value to "SONG", it.isExecutable) }
            medleySummaries().forEach { put(it.id.value to "MEDLEY", it.isExecutable) }
        }
        return ids.indices.all { index ->
            val id = ids[index]
            val kind = kinds[index]
            id != null && kind != null && estados[id to kind] == true
        }
    }

    /**
     * Applies the same rule as songSummaries: a tempo, at least one section and no non-OPEN
     * section without a measure count.
     */
    override suspend fun songStructures(query: String?): List<SongStructureSummary> = withContext(Dispatchers.IO) {
        val bases = readAll(
            db,
            """
            SELECT s.id, s.title, s.baseTempo
            FROM songs s
            WHERE (:query IS NULL OR :query = '' OR s.title LIKE '%' || :query || '%' COLLATE NOCASE)
            ORDER BY s.title COLLATE NOCASE
            """,
            listOf(query),
        ) { s -> Triple(SongId(s.getText(0)), s.getText(1), !s.isNull(2)) }
        if (bases.isEmpty()) return@withContext emptyList()
        val porSong = LinkedHashMap<String, MutableList<SectionSummary>>()
        val rotas = LinkedHashMap<String, Int>()
        readAll(
            db,
            """
            SELECT id, songId, name, durationType, measureCount
            FROM sections
            ORDER BY songId, position
            """,
        ) { s ->
            val songId = s.getText(1)
            // Any durationType other than OPEN counts as measured, so only those sections need a
            // measureCount.
            val esOpen = s.getText(3) == "OPEN"
            if (!esOpen && s.isNull(4)) rotas[songId] = (rotas[songId] ?: 0) + 1
            porSong.getOrPut(songId) { mutableListOf() }.add(
                SectionSummary(SectionId(s.getText(0)), s.getText(2), esOpen),
            )
        }
        bases.map { (songId, title, tieneTempo) ->
            val sections = porSong[songId.value].orEmpty()
            SongStructureSummary(
                songId, title, sections,
                isExecutable = tieneTempo && sections.isNotEmpty() && (rotas[songId.value] ?: 0) == 0,
            )
        }
    }

    /**
     * Filters the full, unfiltered medley list, so the segment-range check applies here too.
     */
    override suspend fun executableMedleySummaries(): List<MedleySummary> =
        medleySummaries().filter { it.isExecutable }

    /**
     * Returns the chords of the song's first section by position, ordered by measure and then by
     * position within the measure. All rows are read, and take drops those beyond limit.
     */
    override suspend fun openingChords(songId: SongId, limit: Int): List<OpeningChord> =
        withContext(Dispatchers.IO) {
            // A zero or negative limit returns an empty list without touching the database.
            if (limit <= 0) return@withContext emptyList()
            readAll(
                db,
                """
                SELECT c.symbol, c.bassNote, c.measureIndex
                FROM chord_events c
                WHERE c.sectionId = (
                    SELECT s.id FROM sections s
                    WHERE s.songId = :songId
                    ORDER BY s.position
                    LIMIT 1
                )
                ORDER BY c.measureIndex, c.mtuInMeasure
                """,
                listOf(songId.value),
            ) { s ->
                OpeningChord(
                    s.getText(0), if (s.isNull(1)) null else s.getText(1), s.getLong(2).toInt(),
                )
            }.take(limit)
        }

    // ---- Auxiliares ----
    private suspend fun <T> readAll(
        db: ObyDatabase,
        sql: String,
        params: List<String?> = emptyList(),
        map: (SQLiteStatement) -> T,
    ): List<T> = db.useReaderConnection { tx ->
        tx.usePrepared(sql) { stmt ->
            // Índices de enlace 1-based; un parámetro null se enlaza como NULL.
            params.forEachIndexed { i, p -> if (p != null) stmt.bindText(i + 1, p) else stmt.bindNull(i + 1) }
            // Each row is mapped while the statement points at it, so map must read its columns
            // right away rather than keep the statement.
            buildList {
                while (stmt.step()) add(map(stmt))
            }
        }
    }
}
