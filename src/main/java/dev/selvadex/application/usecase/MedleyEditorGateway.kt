package dev.selvadex.application.usecase

import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.TimingContentPort
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.MedleyEditorReducer
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.ports.IdGenerator

/**
 * Lee y guarda popurrís; carga, con el puerto de lectura de dominio, las [SongOption] que
 * necesita la presentación y arma el estado del editor con la identidad del popurrí ya
 * fijada. Si se le inyecta un [TimingContentPort], también calcula el recorrido de ejecución
 * por secciones, lo entrega dentro del estado y recuerda las canciones leídas para
 * recalcularlo sin releer nada en cada reacomodo.
 */
class MedleyEditorGateway(
    private val medleys: MedleyRepository,
    private val query: RepertoireQueryPort,
    private val idGenerator: IdGenerator,
    private val content: TimingContentPort? = null,
) {

    private val recorridoDePopurris: BuildRecorridoDePopurri? =
        content?.let(::BuildRecorridoDePopurri)

    /** Canciones del último popurrí cargado, conservadas para reacomodos sin nueva lectura. */
    private var cancionesDeLosTramos: List<Song> = emptyList()

    suspend fun load(medleyId: MedleyId): MedleyEditorState? {
        val medley = medleys.byId(medleyId) ?: return null
        return MedleyEditorState.of(medley).copy(
            availableSongs = songOptions(),
            recorrido = resolverRecorrido(medley),
        )
    }

    /**
     * El recorrido es presentación derivada en tiempo de ejecución y volver a leer puede
     * fallar: si falla, el editor igual se abre, sin recorrido.
     */
    private suspend fun resolverRecorrido(medley: Medley): RecorridoDeEjecucion? =
        try {
            recorrido(medley)
        } catch (e: Exception) {
            null
        }

    /**
     * Calcula el recorrido o `null` si el editor no está cableado con contenido de
     * ejecución. Lee las canciones cada vez: para editar, el dato fresco gana.
     */
    suspend fun recorrido(medley: Medley): RecorridoDeEjecucion? {
        val popurri = recorridoDePopurris ?: return null
        val port = content ?: return null
        return popurri.execute(medley, port.loadSongsOf(medley).also { cancionesDeLosTramos = it })
    }

    /**
     * Recalcula el recorrido con las canciones ya cargadas, sin nueva lectura. Para los
     * reacomodos (reordenar, eliminar).
     */
    fun recorridoEnMemoria(medley: Medley): RecorridoDeEjecucion? {
        val popurri = recorridoDePopurris ?: return null
        return popurri.execute(medley, cancionesDeLosTramos)
    }

    suspend fun songOptions(): List<SongOption> =
        query.songStructures().map { summary ->
            SongOption(
                id = summary.id,
                title = summary.title,
                sectionIds = summary.sections.map { it.id },
                sectionNames = summary.sections.map { it.name },
                sectionIsOpen = summary.sections.map { it.isOpen },
                isExecutable = summary.isExecutable,
            )
        }

    fun reduce(state: MedleyEditorState, event: MedleyEditorEvent): MedleyEditorState =
        MedleyEditorReducer.reduce(state, event, idGenerator)

    /**
     * Guarda el popurrí. Una canción de las fuentes pudo eliminarse mientras se editaba;
     * eso no se guarda en silencio: se rechaza si el popurrí ya existe y cambió desde la
     * apertura del editor.
     */
    suspend fun save(state: MedleyEditorState): EditorSaveOutcome<Medley> {
        if (!state.hasSavableTitle) {
            return EditorSaveOutcome.Refused(
                "El popurrí necesita un título para poder guardarse.",
            )
        }
        val medley = state.toMedley()
        return try {
            val actual = state.baseline?.let { medleys.byId(medley.id) }
            if (state.baseline != null && actual != null && actual != state.baseline) {
                EditorSaveOutcome.Refused(
                    "El popurrí ha cambiado mientras lo editabas (por ejemplo, al " +
                        "eliminar una canción que estaba en él). Vuelve a abrirlo para " +
                        "no perder esos cambios.",
                )
            } else {
                medleys.save(medley)
                EditorSaveOutcome.Saved(medley)
            }
        } catch (e: Exception) {
            // Un fallo al leer o al persistir se informa como desenlace fallido.
            EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        }
    }
}
