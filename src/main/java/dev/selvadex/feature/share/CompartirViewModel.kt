package dev.selvadex.feature.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.usecase.DuplicatePolicy
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Los flujos de compartir:
 *
 * - **Exportar**: presenta lo que se puede compartir y prepara el archivo
 *   del contenido elegido.
 * - **Importar**: lee un archivo, muestra una **previsualización** y solo
 *   importa cuando el usuario lo confirma.
 */
class CompartirViewModel(private val deps: DependenciasDeCompartir) : ViewModel() {

    // region Estado

    /**
     * Todo lo que la pantalla necesita saber, en un sitio solo: las opciones
     * de exportación, el estado del archivo exportado, el de la importación y
     * si hay una importación en marcha.
     */
    data class Estado(
        val exportacion: OpcionesDeExportacion = OpcionesDeExportacion(),
        val enCurso: EstadoDeExportacion = EstadoDeExportacion.Nada,
        val importacion: EstadoDeImportacion = EstadoDeImportacion.Vacio,
        val importando: Boolean = false,
    )

    /** Lo que se puede [compartir][ExportOby], leído del repertorio por [cargarOpciones]. */
    data class OpcionesDeExportacion(
        val songs: List<SongSummary> = emptyList(),
        val medleys: List<MedleySummary> = emptyList(),
        val events: List<EventSummary> = emptyList(),
        val cargando: Boolean = true,
    ) {
        /** Si hay algo que exportar. */
        val hayContenido: Boolean get() = songs.isNotEmpty() || medleys.isNotEmpty() || events.isNotEmpty()
    }

    /**
     * Nada means nothing to show; Listo and Fallo stay until olvidarExportacion or the next export
     * replaces them.
     */
    sealed interface EstadoDeExportacion {
        data object Nada : EstadoDeExportacion
        data object EnCurso : EstadoDeExportacion
        data class Listo(val fichero: FicheroListo, val avisos: List<String>) : EstadoDeExportacion
        data class Fallo(val mensaje: String) : EstadoDeExportacion
    }

    /** Un fichero exportado: su contenido, su nombre y un resumen de lo que lleva. */
    data class FicheroListo(val texto: String, val nombre: String, val resumen: String)

    /**
     * Only Listo has a text kept for confirmar; Hecho and Vacio have none.
     */
    sealed interface EstadoDeImportacion {
        data object Vacio : EstadoDeImportacion
        data object Leyendo : EstadoDeImportacion

        /** Todo en orden: esto es lo que el usuario venía a confirmar. */
        data class Listo(val previsualizacion: PrevisualizacionDeImportacion) : EstadoDeImportacion

        /** No se ha podido leer o importar el archivo; [mensaje] explica por qué. */
        data class Fallo(val mensaje: String) : EstadoDeImportacion

        /** Importación terminada, con un resumen de lo que ha entrado. */
        data class Hecho(val mensaje: String) : EstadoDeImportacion
    }

    // endregion

    private val _state = MutableStateFlow(Estado())
    val state: StateFlow<Estado> = _state.asStateFlow()

    /**
     * El texto que se va a importar, retenido entre la previsualización y la
     * confirmación: sin él, [confirmar] no tiene nada que importar.
     */
    private var textoAnalizado: String? = null

    /**
     * Número de la lectura vigente: lo avanzan [analizar], [analizarFalloDeLectura] y
     * [reiniciarImportacion], y una lectura más antigua no toca el estado.
     */
    private var lecturas = 0

    // region Exportar

    /** Lee del repertorio lo que se puede exportar. */
    fun cargarOpciones() {
        viewModelScope.launch {
            // Options are emptied while loading, so lists from an earlier load are not shown as
            // current.
            _state.value = _state.value.copy(exportacion = OpcionesDeExportacion(cargando = true))
            try {
                val q = deps.query
                // Read before copying the state: an export started meanwhile keeps its status.
                val opciones = OpcionesDeExportacion(
                    songs = q.songSummaries(),
                    medleys = q.medleySummaries(),
                    events = q.eventSummaries(),
                    cargando = false,
                )
                _state.value = _state.value.copy(exportacion = opciones)
            } catch (ex: Exception) {
                // A loading failure is reported through the export status, since the options carry
                // no message of their own; the lists stay empty.
                _state.value = _state.value.copy(
                    exportacion = OpcionesDeExportacion(cargando = false),
                    enCurso = EstadoDeExportacion.Fallo(
                        "No se ha podido leer tu repertorio: ${ex.message ?: "error desconocido"}",
                    ),
                )
            }
        }
    }

    fun exportarCancion(id: String) = exportar(ObyRootKind.SONG, id)
    fun exportarPopurri(id: String) = exportar(ObyRootKind.MEDLEY, id)
    fun exportarConcierto(id: String) = exportar(ObyRootKind.CONCERT, id)
    fun exportarRepertorio() = exportar(ObyRootKind.REPERTOIRE, null)

    /**
     * Exporta a partir de un tipo recibido como texto: [kind] ha de ser el
     * nombre de un [ObyRootKind]; si no coincide con ninguno, no hace nada.
     */
    fun exportarAlAbrir(kind: String, id: String) {
        // Matches the enum name exactly and case-sensitively: "SONG" works, "song" returns without
        // exporting.
        val k = ObyRootKind.entries.firstOrNull { it.name == kind } ?: return
        // For a whole repertoire the id is ignored.
        if (k == ObyRootKind.REPERTOIRE) return exportarRepertorio()
        exportar(k, id)
    }

    private fun exportar(kind: ObyRootKind, id: String?) {
        viewModelScope.launch {
            _state.value = _state.value.copy(enCurso = EstadoDeExportacion.EnCurso)
            val resultado = try {
                with(deps.exportarOby) {
                    when (kind) {
                        // Only exportarRepertorio passes a null id, and REPERTOIRE never reads it;
                        // the other kinds receive an empty id if null arrives.
                        ObyRootKind.SONG -> song(SongId(id ?: ""))
                        ObyRootKind.MEDLEY -> medley(MedleyId(id ?: ""))
                        ObyRootKind.CONCERT -> concert(EventId(id ?: ""))
                        ObyRootKind.REPERTOIRE -> repertoire()
                    }
                }
            } catch (ex: Exception) {
                _state.value = _state.value.copy(
                    enCurso = EstadoDeExportacion.Fallo(
                        "No se ha podido preparar el archivo: ${ex.message ?: "error desconocido"}",
                    ),
                )
                // The failure is already in the state; leaving here skips mapping a result that
                // does not exist.
                return@launch
            }
            // Each update copies the current state after the call returns, so it keeps any import
            // fields changed in the meantime.
            _state.value = _state.value.copy(enCurso = when (resultado) {
                is ExportOby.Result.Ready -> {
                    val o = resultado.output
                    // When the output is incomplete, one warning gives the number of unresolved
                    // references, for example "3 referencia(s)".
                    EstadoDeExportacion.Listo(
                        fichero = FicheroListo(o.texto, o.nombre, resumenDeLoExportado(o)),
                        avisos = if (o.isComplete) emptyList() else listOf(
                            "Atención: este contenido tiene ${o.unresolved.size} referencia(s) que ya no existen " +
                                "aquí. El archivo se creará sin ellas y el otro dispositivo podría rechazarlo.",
                        ),
                    )
                }
                is ExportOby.Result.NotFound -> EstadoDeExportacion.Fallo("Ese contenido ya no está en tu repertorio.")
                is ExportOby.Result.Failed -> EstadoDeExportacion.Fallo(resultado.message)
            })
        }
    }

    /**
     * Only the export status is reset; loaded options are kept.
     */
    fun olvidarExportacion() {
        _state.value = _state.value.copy(enCurso = EstadoDeExportacion.Nada)
    }

    // endregion

    // region Importar

    /** Previsualiza. Importar de verdad es cosa de [confirmar]. */
    fun analizar(texto: String) {
        val lectura = ++lecturas
        viewModelScope.launch {
            _state.value = _state.value.copy(importacion = EstadoDeImportacion.Leyendo)
            // Cleared before reading, so a confirmation during the read, or after a failed read,
            // cannot import the previously analysed file.
            textoAnalizado = null
            val plan = try {
                deps.leerPlan(texto)
            } catch (ex: Exception) {
                if (lectura != lecturas) return@launch
                _state.value = _state.value.copy(
                    importacion = EstadoDeImportacion.Fallo(
                        "No se ha podido leer el archivo: ${ex.message ?: "error desconocido"}",
                    ),
                )
                return@launch
            }
            // A newer file was picked while this one was being read; its result wins.
            if (lectura != lecturas) return@launch
            _state.value = _state.value.copy(importacion = when (plan) {
                is LecturaDePlan.NoLegible -> EstadoDeImportacion.Fallo(plan.mensaje)
                is LecturaDePlan.Incoherente -> EstadoDeImportacion.Fallo(mensajeDeIncompleto(plan.faltantes.size))
                is LecturaDePlan.Listo -> {
                    // Kept only when the plan is ready; every failed reading leaves it null.
                    textoAnalizado = texto
                    EstadoDeImportacion.Listo(plan.previsualizacion)
                }
            })
        }
    }

    /**
     * Importa el texto analizado. Con [conservarMiVersion], los duplicados
     * mantienen la versión local ([DuplicatePolicy.KEEP_LOCAL]); con `false`,
     * la importada la reemplaza ([DuplicatePolicy.REPLACE_LOCAL]). Sin un
     * análisis previo correcto no hace nada.
     */
    fun confirmar(conservarMiVersion: Boolean = true) {
        // The text is captured before launching, so a later reset or a new analysis cannot change
        // what this import receives. With no successful analysis it returns without touching the
        // state.
        val texto = textoAnalizado ?: return
        viewModelScope.launch {
            // Set before the call and reset on every outcome, including exceptions.
            _state.value = _state.value.copy(importando = true)
            val resultado = try {
                deps.importarOby.execute(
                    texto,
                    if (conservarMiVersion) DuplicatePolicy.KEEP_LOCAL else DuplicatePolicy.REPLACE_LOCAL,
                )
            } catch (ex: Exception) {
                _state.value = _state.value.copy(
                    importando = false,
                    importacion = EstadoDeImportacion.Fallo(
                        "No se ha podido importar: ${ex.message ?: "error desconocido"}. Tu repertorio no ha cambiado.",
                    ),
                )
                return@launch
            }
            _state.value = _state.value.copy(
                importando = false,
                importacion = when (resultado) {
                    is ImportObyPackage.Result.Imported -> {
                        // Cleared only after a successful import. After a rejection, an unreadable
                        // result or an exception the text stays, so confirming again retries with
                        // the same file, possibly with the other duplicate policy.
                        textoAnalizado = null
                        EstadoDeImportacion.Hecho(mensajeDeImportacion(resultado.report))
                    }
                    is ImportObyPackage.Result.Rejected ->
                        EstadoDeImportacion.Fallo(mensajeDeIncompleto(resultado.faltantes.size))
                    is ImportObyPackage.Result.NotReadable -> EstadoDeImportacion.Fallo(resultado.message)
                },
            )
        }
    }

    /** Muestra un fallo de lectura ocurrido fuera de [analizar] y descarta el texto pendiente. */
    fun analizarFalloDeLectura(mensaje: String) {
        // Dropping the pending text stops confirmar from importing a file whose later read failed.
        textoAnalizado = null
        lecturas++
        _state.value = _state.value.copy(importacion = EstadoDeImportacion.Fallo(mensaje))
    }

    /** Devuelve la importación a su estado inicial. */
    fun reiniciarImportacion() {
        // Clearing the text as well keeps confirmar from importing after the screen has been
        // reset.
        textoAnalizado = null
        lecturas++
        _state.value = _state.value.copy(importacion = EstadoDeImportacion.Vacio)
    }

    // endregion
}
