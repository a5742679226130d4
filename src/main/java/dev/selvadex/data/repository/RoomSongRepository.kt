package dev.selvadex.data.repository

import dev.selvadex.application.port.SongRepository
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.db.SongDao
import dev.selvadex.data.mapper.songFromRows
import dev.selvadex.data.mapper.toBundle
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementación Room del puerto [SongRepository].
 *
 * Reúne la familia completa de una Song: `Song` + `Section` + `Chord` +
 * `SectionCue` + `DefaultCue`. El `SongRepository` que este repositorio implementa habla de
 * [Song]; las filas quedan dentro de la capa Data.
 *
 *  - [save] escribe toda la familia con una sola llamada (`replaceSong`); un fallo se reporta
 *    como `PersistenceException`.
 *  - Una lectura que no se puede reconstruir provoca `PersistenceException`, nunca un
 *    `Song` incompleto.
 */
class RoomSongRepository(private val db: ObyDatabase) : SongRepository {

    private val dao: SongDao get() = db.songDao()

    /**
     * mapNotNull skips a song whose header is gone by the time loadFull runs. A song that cannot
     * be rebuilt throws and aborts the whole list.
     */
    override suspend fun all(): List<Song> = withContext(Dispatchers.IO) {
        // Cada Song se reconstruye con la familia completa.
        dao.allSongs().mapNotNull { loadFull(it.id) }
    }

    override suspend fun byId(id: SongId): Song? = withContext(Dispatchers.IO) {
        loadFull(id.value)
    }

    override suspend fun exists(id: SongId): Boolean = withContext(Dispatchers.IO) {
        dao.songExists(id.value) > 0
    }

    override suspend fun save(song: Song): Unit = withContext(Dispatchers.IO) {
        // toBundle runs outside the try, so a mapping failure is not wrapped as
        // PersistenceException.
        val b = song.toBundle()
        try {
            dao.replaceSong(b.song, b.sections, b.chords, b.sectionCues, b.defaultCues)
        } catch (e: Exception) {
            throw PersistenceException("No se pudo guardar la Song '${song.id}'", e)
        }
        // Keeps the block's value Unit whatever replaceSong returns.
        Unit
    }

    override suspend fun delete(id: SongId): Unit = withContext(Dispatchers.IO) {
        // Unlike save, failures here propagate unwrapped.
        dao.deleteSongCascade(id.value)
    }

    /**
     * Lectura del agregado completo. Devuelve `null` si la Song no existe; cualquier fallo al
     * leer o reconstruir el resto de filas se reporta como `PersistenceException`.
     */
    private suspend fun loadFull(songId: String): Song? {
        // A missing header returns null before the try, so absence is not an error. Only failures
        // after the header is found become PersistenceException, and a failure of dao.song itself
        // propagates unwrapped.
        val header = dao.song(songId) ?: return null
        return try {
            songFromRows(
                song = header,
                sections = dao.sectionsOf(songId),
                chords = dao.chordsOfSong(songId),
                sectionCues = dao.sectionCuesOfSong(songId),
                defaultCues = dao.defaultCuesOf(songId),
            )
        } catch (e: Exception) {
            throw PersistenceException(
                "La Song '$songId' esta en disco pero no se puede reconstruir: ${e.message}", e
            )
        }
    }
}
