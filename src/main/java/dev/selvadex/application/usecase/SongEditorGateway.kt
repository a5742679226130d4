package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ReferenceIndexPort
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TransactionScope
import dev.selvadex.application.presentation.SectionEditorEvent
import dev.selvadex.application.presentation.SectionEditorReducer
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.application.presentation.SongEditorEvent
import dev.selvadex.application.presentation.SongEditorReducer
import dev.selvadex.application.presentation.SongEditorState
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.ports.InboundReferences
import dev.selvadex.domain.validation.DomainOutcome

/**
 * Fachada de CASOS DE USO para el editor de canciones.
 */
class SongEditorGateway(
    private val songs: SongRepository,
    private val references: ReferenceIndexPort,
    private val idGenerator: IdGenerator,
    // Opcionales: sin ellos, las etiquetas de popurrís y conciertos quedan sin nombre.
    private val medleys: MedleyRepository? = null,
    private val events: EventRepository? = null,
    // Frontera transaccional que recibe el borrado de canciones.
    private val transaction: TransactionScope = TransactionScope.DIRECT,
) {
    /**
     * Built once per gateway, so impact and delete share the same repositories and transaction
     * scope.
     */
    private val borradoDeCanciones = DeleteSong(songs, references, medleys, events, transaction)

    /** Estado inicial del editor, o `null` si la canción `songId` no existe. */
    suspend fun load(songId: SongId): SongEditorState? {
        // Storage exceptions from byId are not caught here, unlike in the save methods.
        val song = songs.byId(songId) ?: return null
        val impact = references.referencingSong(songId)
        // Descripción de los contenedores que referencian la canción.
        val labels = impact.describe()
        // Etiquetas con nombre de los popurrís y conciertos que la referencian.
        val tags = etiquetasDe(impact)
        return SongEditorState.of(song, labels, tags, deletionImpact(songId))
    }

    /** Etiquetas legibles de los popurrís y conciertos que referencian la canción. */
    private suspend fun etiquetasDe(impact: InboundReferences): List<String> {
        // Each referencing medley or event yields one label. A missing repository or a missing
        // title falls back to a generic label, and medleys are always listed before concerts.
        val deMedleys = impact.medleys.map { medleyId ->
            val nombre = medleys?.byId(medleyId)?.title
            if (nombre != null) "el popurrí «$nombre»" else "un popurrí"
        }
        val deConciertos = impact.events.map { eventId ->
            val nombre = events?.byId(eventId)?.title
            if (nombre != null) "el concierto «$nombre»" else "un concierto"
        }
        return deMedleys + deConciertos
    }

    /** Aplica un evento de edición y devuelve el estado resultante. */
    fun reduce(state: SongEditorState, event: SongEditorEvent): SongEditorState =
        SongEditorReducer.reduce(state, event, idGenerator)

    /**
     * Estado inicial del editor de UNA sección de la canción [songId], o `null` si la
     * canción o la sección ya no existen.
     */
    suspend fun loadSection(songId: SongId, sectionId: SectionId): SectionEditorState? {
        val song = songs.byId(songId) ?: return null
        val section = song.sectionById(sectionId) ?: return null
        return SectionEditorState.of(song, section)
    }

    /** Aplica un evento al editor de sección y devuelve el estado resultante. */
    fun reduceSection(state: SectionEditorState, event: SectionEditorEvent): SectionEditorState =
        SectionEditorReducer.reduce(state, event, idGenerator)

    /** Guarda el fruto de la edición de sección reemplazándola en su canción. */
    suspend fun saveSection(state: SectionEditorState): EditorSaveOutcome<Song> {
        val current = try {
            songs.byId(state.songId)
        } catch (e: Exception) {
            // A storage exception becomes Failed, while a missing song becomes Refused, so callers
            // can tell a storage error from stale input.
            return EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        } ?: return EditorSaveOutcome.Refused("La canción ya no existe.")
        // The section is matched by id and replaced at the same index, which keeps the order of
        // the other sections.
        val position = current.sections.indexOfFirst { it.id == state.section.id }
        if (position < 0) {
            return EditorSaveOutcome.Refused("Esa sección ya no está en la canción.")
        }
        val sections = current.sections.toMutableList()
        sections[position] = state.section
        val updated = current.copy(sections = sections)
        val result = updated.validate()
        // Same rule as in save: issues refuse the save only for an executable song, checked on the
        // song after the section is replaced.
        if (result.hasIssues && updated.isExecutable()) {
            // Only issue codes reach the message, joined by "; ", so two issues with codes A and B
            // read "A; B".
            val detail = result.issues.joinToString("; ") { it.code }
            return EditorSaveOutcome.Refused(
                "La canción dice estar lista para tocar y tiene problemas: $detail",
            )
        }
        return try {
            songs.save(updated)
            EditorSaveOutcome.Saved(updated)
        } catch (e: Exception) {
            EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        }
    }

    /**
     * BORRA una sección de su canción y persiste la canción sin ella.
     */
    suspend fun deleteSection(songId: SongId, sectionId: SectionId): EditorSaveOutcome<Song> {
        val current = try {
            songs.byId(songId)
        } catch (e: Exception) {
            return EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        } ?: return EditorSaveOutcome.Refused("La canción ya no existe.")
        val sections = current.sections.filter { it.id != sectionId }
        // An unchanged size means no section had that id. The filter drops every section with that
        // id.
        if (sections.size == current.sections.size) {
            return EditorSaveOutcome.Refused("Esa sección ya no está en la canción.")
        }
        // The remaining sections are saved without running validation.
        val updated = current.copy(sections = sections)
        return try {
            songs.save(updated)
            EditorSaveOutcome.Saved(updated)
        } catch (e: Exception) {
            EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        }
    }

    /**
     * Guarda el fruto del editor. Exige título, rechaza el guardado si la canción cambió
     * desde que el editor la cargó y, si se declara ejecutable, exige que valide sin problemas.
     */
    suspend fun save(state: SongEditorState): EditorSaveOutcome<Song> {
        // The title is checked before any storage read, so an untitled state never touches the
        // repository.
        if (!state.hasSavableTitle) {
            return EditorSaveOutcome.Refused("La canción necesita un título para poder guardarse.")
        }
        val song = state.toSong()
        // Concurrencia optimista: el editor parte del estado que cargó (`state.baseline`).
        // Si la canción guardada cambió desde entonces, se rechaza en vez de pisar ese cambio.
        val baseline = state.baseline
        // Without a baseline no storage read happens and the save goes straight to validation.
        if (baseline != null) {
            val current = try {
                songs.byId(song.id)
            } catch (e: Exception) {
                return EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
            }
            // A song missing from storage does not block the save; only a stored version that
            // differs from the baseline is refused.
            if (current != null && current != baseline) {
                return EditorSaveOutcome.Refused(
                    "La canción ha cambiado mientras la editabas (por ejemplo, al editar " +
                        "una sección). Vuelve a abrirla para no perder esos cambios.",
                )
            }
        }
        val result = song.validate()
        // Validation issues block the save only when the song declares itself executable, so a
        // song that is not executable can be stored with open issues.
        if (result.hasIssues && song.isExecutable()) {
            val detail = result.issues.joinToString("; ") { it.code }
            return EditorSaveOutcome.Refused(
                "La canción dice estar lista para tocar y tiene problemas: $detail",
            )
        }
        return try {
            songs.save(song)
            EditorSaveOutcome.Saved(song)
        } catch (e: Exception) {
            EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        }
    }

    /** Impacto de borrar la canción `songId`. */
    suspend fun deletionImpact(songId: SongId): SongDeletionImpact = borradoDeCanciones.impact(songId)

    /**
     * Borra la canción `songId`; [removeFromMedleys] se delega tal cual a [DeleteSong].
     */
    suspend fun delete(songId: SongId, removeFromMedleys: Boolean = false): DomainOutcome<Unit> =
        borradoDeCanciones.execute(songId, removeFromMedleys)
}
