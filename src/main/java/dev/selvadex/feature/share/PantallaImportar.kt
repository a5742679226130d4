/*
 * Previews a shared .oby file before saving it, and drives the import through CompartirViewModel.
 * A file comes either as an incoming Uri from the caller or from the system document picker, and
 * both paths go through entregarArchivo. That function reads the file with ArchivosOby.leer and
 * passes either the text or the read failure to the view model. The screen then draws whichever
 * EstadoDeImportacion the view model's state holds, and only the Listo state lets the user
 * confirm, sending the conflict toggle's value to confirmar. dependenciasDe builds the sentence
 * that lists the extra songs, medleys and concerts that come with the file.
 */
package dev.selvadex.feature.share

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Interruptor
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/**
 * El flujo de importación de [CompartirViewModel] como pantalla: muestra lo que trae un
 * fichero `.oby` antes de guardarlo.
 *
 * Tiene dos formas de entrada:
 *  - [uriEntrante] ya resuelta: se procesa sola al aparecer.
 *  - sin [uriEntrante]: el selector del sistema ([ActivityResultContracts.OpenDocument]).
 *
 * Tras un éxito ofrece ir al repertorio o importar otro archivo.
 */
@Composable
fun PantallaImportar(
    viewModel: CompartirViewModel,
    uriEntrante: Uri?,
    onUriConsumida: () -> Unit,
    onVolver: () -> Unit,
    onIrAlRepertorio: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    val context = LocalContext.current
    // The view model's state is the only source for what the screen shows;
    // collectAsStateWithLifecycle collects only while the screen's lifecycle is at least started.
    val estado by viewModel.state.collectAsStateWithLifecycle()

    // Si hay conflictos, decide si se conserva la versión propia; se pasa al confirmar.
    var conservarIds by remember(estado.importacion) { mutableStateOf(true) }

    // One picker is registered and shared by every "choose" button on the screen; a cancelled pick
    // returns null and leaves the current state as it is.
    val selector = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { elegido ->
        if (elegido != null) entregarArchivo(context, elegido, viewModel)
    }

    // Una uri entrante se entrega al análisis y se marca como consumida.
    LaunchedEffect(uriEntrante) {
        // The effect is keyed on uriEntrante, so it runs on first composition and again only when
        // the caller passes a different Uri; if the caller clears it after onUriConsumida, the
        // rerun sees null and does nothing.
        if (uriEntrante != null) {
            entregarArchivo(context, uriEntrante, viewModel)
            onUriConsumida()
        }
    }

    Column(modifier = modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BarraDePantalla(
            titulo = "Importar archivo",
            onVolver = onVolver,
            acciones = {
                Boton(
                    texto = "Elegir otro",
                    onClick = { selector.launch(arrayOf("*/*")) },
                    jerarquia = JerarquiaDeBoton.TEXTO,
                    glifo = Glifo.BUSCAR,
                )
            },
        )

        // Each EstadoDeImportacion gets its own layout; conservarIds is remembered with this value
        // as its key, so any new import state resets the toggle to keeping the user's own version.
        when (val importacion = estado.importacion) {
            CompartirViewModel.EstadoDeImportacion.Vacio -> ColumnaDeTarea {
                Estado(
                    titulo = "Elige el archivo que te han enviado",
                    detalle = "Busca el archivo «.oby» que has recibido. Verás lo que trae " +
                        "—y dónde se va a guardar— antes de que se guarde nada.",
                    accion = "Elegir archivo",
                    onAccion = { selector.launch(arrayOf("*/*")) },
                    glifo = Glifo.ABAJO,
                )
            }

            // While the file is being read, only a spinner is shown below the top bar, whose
            // picker action remains available.
            CompartirViewModel.EstadoDeImportacion.Leyendo -> Cargando("Leyendo el archivo")

            is CompartirViewModel.EstadoDeImportacion.Fallo -> ColumnaDeTarea {
                // The message comes from the view model, either from a read failure passed on by
                // entregarArchivo or from the analysis of the text.
                Aviso(texto = importacion.mensaje, esError = true)
                Aire(Medidas.airePequeno)
                Text(
                    text = "No se ha importado nada: tu repertorio sigue como estaba.",
                    style = Tipografia.cuerpo,
                    color = tinta.textoSecundario,
                )
                Aire(Medidas.aire)
                Boton(
                    texto = "Elegir otro archivo",
                    onClick = { selector.launch(arrayOf("*/*")) },
                    glifo = Glifo.BUSCAR,
                    anchoCompleto = true,
                )
            }

            is CompartirViewModel.EstadoDeImportacion.Listo -> {
                // The preview holds everything shown in this branch: type, title, summary,
                // dependency counts, conflicts and warnings.
                val vista = importacion.previsualizacion
                ColumnaDeTarea {
                    Tarjeta {
                        Text(
                            text = "${vista.tipo}: ${vista.titulo}",
                            style = Tipografia.titulo,
                            color = tinta.textoPrincipal,
                        )
                        Aire(Medidas.aireMini)
                        Text(
                            text = vista.resumenCorto,
                            style = Tipografia.cuerpo,
                            color = tinta.textoSecundario,
                        )
                    }

                    // The destination section appears only when the file brings dependencies, so
                    // dependenciasDe is called here only in that case.
                    if (vista.traeDependencias) {
                        EncabezadoDeSeccion(texto = "Dónde se guarda")
                        Text(
                            text = dependenciasDe(vista),
                            style = Tipografia.cuerpo,
                            color = tinta.textoPrincipal,
                        )
                    }

                    // The toggle is shown only when there are conflicts, yet conservarIds, true by
                    // default, is passed to confirmar in every case; its detail text switches to
                    // warn that replacing cannot be undone.
                    if (vista.tieneConflictos) {
                        Aire(Medidas.airePequeno)
                        EncabezadoDeSeccion(texto = "Ya tienes algo con el mismo identificador")
                        Text(
                            text = vista.conflictos.joinToString("\n"),
                            style = Tipografia.secundario,
                            color = tinta.textoSecundario,
                        )
                        Aire(Medidas.airePequeno)
                        Interruptor(
                            titulo = "Conservar mi versión",
                            detalle = if (conservarIds) {
                                "Se quedará lo que ya tienes. El archivo no cambiará nada de eso."
                            } else {
                                "Se sustituirá lo que ya tienes por lo del archivo. No se puede deshacer."
                            },
                            encendido = conservarIds,
                            onCambio = { conservarIds = it },
                        )
                    }

                    // Each warning from the preview is shown as a neutral inline notice, in the
                    // order the preview lists them.
                    vista.avisos.forEach { aviso ->
                        AvisoEnLinea(texto = aviso, tono = TonoDeEstado.NEUTRO)
                    }

                    Aire(Medidas.aire)

                    // While estado.importando is true, the Import and Cancel buttons are replaced
                    // by a spinner, so confirmar cannot be pressed again during the save.
                    if (estado.importando) {
                        Cargando("Guardando en tu repertorio")
                    } else {
                        Boton(
                            texto = "Importar",
                            onClick = { viewModel.confirmar(conservarMiVersion = conservarIds) },
                            glifo = Glifo.EXITO,
                            anchoCompleto = true,
                        )
                        // Cancel discards the preview through reiniciarImportacion and saves
                        // nothing.
                        Boton(
                            texto = "Cancelar",
                            onClick = viewModel::reiniciarImportacion,
                            jerarquia = JerarquiaDeBoton.TEXTO,
                            anchoCompleto = true,
                        )
                    }
                }
            }

            is CompartirViewModel.EstadoDeImportacion.Hecho -> ColumnaDeTarea {
                // The success message comes from the view model and is shown with the positive
                // tone; the two buttons below are the only ways forward apart from the back
                // action.
                AvisoEnLinea(texto = importacion.mensaje, tono = TonoDeEstado.BIEN)
                Aire(Medidas.aire)
                Boton(
                    texto = "Ver mi repertorio",
                    onClick = onIrAlRepertorio,
                    glifo = Glifo.MUSICA,
                    anchoCompleto = true,
                )
                Boton(
                    texto = "Importar otro archivo",
                    onClick = {
                        // Vuelve al estado inicial antes de abrir el selector.
                        viewModel.reiniciarImportacion()
                        selector.launch(arrayOf("*/*"))
                    },
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                    glifo = Glifo.ABAJO,
                    anchoCompleto = true,
                )
            }
        }
    }
}

/** Describe las canciones, popurrís y conciertos que se guardarán además del contenido del archivo. */
fun dependenciasDe(vista: PrevisualizacionDeImportacion): String {
    // Only counts above zero are listed, always in the order songs, medleys, concerts; for
    // example, canciones = 2, popurris = 0 and conciertos = 1 give two parts: the plural phrase
    // for 2 songs followed by "en Canciones", then the one for 1 concert followed by "en
    // Conciertos".
    val partes = buildList {
        if (vista.canciones > 0) add("${plural(vista.canciones, "canción", "canciones")} en Canciones")
        if (vista.popurris > 0) add("${plural(vista.popurris, "popurrí", "popurrís")} en Popurrís")
        if (vista.conciertos > 0) add("${plural(vista.conciertos, "concierto", "conciertos")} en Conciertos")
    }
    // The parts are joined with ", " into one sentence, which ends with a fixed note that the
    // references will resolve on their own.
    return "Además del contenido del archivo, se guardarán: ${partes.joinToString(", ")}. " +
        "Todas las referencias se resolverán solas."
}

/**
 * Pasa el resultado de la lectura al análisis. Lo usan tanto la uri entrante como el selector.
 */
private fun entregarArchivo(contexto: Context, uri: Uri, viewModel: CompartirViewModel) {
    // The file is read here, before the view model sees anything: Texto content goes to analizar,
    // and a Fallo's message goes to analizarFalloDeLectura.
    when (val lectura = ArchivosOby.leer(contexto, uri)) {
        is ArchivosOby.Lectura.Texto -> viewModel.analizar(lectura.contenido)
        is ArchivosOby.Lectura.Fallo -> viewModel.analizarFalloDeLectura(lectura.mensaje)
    }
}
