package dev.selvadex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import dev.selvadex.data.entity.ChordEventRow
import dev.selvadex.data.entity.SectionCueRow
import dev.selvadex.data.entity.SectionRow
import dev.selvadex.data.entity.SongCueRow
import dev.selvadex.data.entity.SongRow

/**
 * Las filas de una Song: la cabecera, sus secciones, los acordes y cues de cada sección y los cues
 * por defecto de la canción.
 */
@Dao
interface SongDao {
    @Upsert
    suspend fun upsertSong(row: SongRow)

    @Upsert
    suspend fun upsertSection(row: SectionRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChords(rows: List<ChordEventRow>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSectionCues(rows: List<SectionCueRow>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDefaultCues(rows: List<SongCueRow>)

    @Query("SELECT * FROM songs WHERE id = :id LIMIT 1")
    suspend fun song(id: String): SongRow?

    @Query("SELECT * FROM songs")
    suspend fun allSongs(): List<SongRow>

    /** 1 si existe una Song con ese id, 0 si no. */
    @Query("SELECT COUNT(*) FROM songs WHERE id = :id")
    suspend fun songExists(id: String): Int

    @Query("SELECT * FROM sections WHERE songId = :songId ORDER BY position ASC")
    suspend fun sectionsOf(songId: String): List<SectionRow>

    /** Los acordes de todas las secciones de la Song, en orden dentro de cada sección. */
    @Query(
        "SELECT c.* FROM chord_events c JOIN sections s ON s.id = c.sectionId " +
            "WHERE s.songId = :songId ORDER BY c.sectionId, c.position",
    )
    suspend fun chordsOfSong(songId: String): List<ChordEventRow>

    /** Los cues de las secciones de la Song, en el orden en que se guardaron. */
    @Query(
        "SELECT q.* FROM section_cues q JOIN sections s ON s.id = q.sectionId " +
            "WHERE s.songId = :songId ORDER BY q.rowid",
    )
    suspend fun sectionCuesOfSong(songId: String): List<SectionCueRow>

    @Query("SELECT * FROM song_default_cues WHERE songId = :songId ORDER BY rowid")
    suspend fun defaultCuesOf(songId: String): List<SongCueRow>

    /** Borra las secciones; sus acordes y cues caen con ellas (ON DELETE CASCADE). */
    @Query("DELETE FROM sections WHERE songId = :songId")
    suspend fun deleteSectionsOf(songId: String)

    @Query("DELETE FROM song_default_cues WHERE songId = :songId")
    suspend fun deleteDefaultCuesOf(songId: String)

    @Query("DELETE FROM songs WHERE id = :id")
    suspend fun deleteSong(id: String)

    /**
     * Una sola transacción: un fallo deja la Song anterior entera. Las secciones y cues que ya no
     * vienen en las listas se borran.
     */
    @Transaction
    suspend fun replaceSong(
        song: SongRow,
        sections: List<SectionRow>,
        chords: List<ChordEventRow>,
        sectionCues: List<SectionCueRow>,
        defaultCues: List<SongCueRow>,
    ) {
        upsertSong(song)
        deleteSectionsOf(song.id)
        deleteDefaultCuesOf(song.id)
        sections.forEach { upsertSection(it) }
        insertChords(chords)
        insertSectionCues(sectionCues)
        insertDefaultCues(defaultCues)
    }

    /** Las secciones, los cues por defecto y la Song, en una transacción. */
    @Transaction
    suspend fun deleteSongCascade(songId: String) {
        deleteSectionsOf(songId)
        deleteDefaultCuesOf(songId)
        deleteSong(songId)
    }
}
