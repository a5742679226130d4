/*
 * Lists what the repertoire can export and hands a generated file to Android's share sheet.
 * PantallaExportar reads CompartirViewModel state, loads the options when it opens, can start an
 * export straight away, and sends each row's button to the matching export call on the view model.
 * While an export runs, a loading view replaces the list. A failure shows a notice that can be
 * closed. A ready file opens a confirmation whose text comes from textoDeConfirmacion. Confirming
 * passes the file to compartir, keeps its result in local state to show above the list, and then
 * clears the export state.
 */
package dev.selvadex.feature.share

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/**
 * Lista de lo exportable y, por encima, la confirmación desde la que se
 * sueltan las fichas a la hoja de compartir de Android.
 *
 * @param exportarAlAbrir pareja que se exporta nada más abrir, o null
 */
@Composable
fun PantallaExportar(
    viewModel: CompartirViewModel,
    onVolver: () -> Unit,
    modifier: Modifier = Modifier,
    exportarAlAbrir: Pair<String, String>? = null,
) {
    val tinta = LocalTinta.current
    val contexto = LocalContext.current
    // The lifecycle-aware collection stops reading the state while the screen is not at least
    // started, so closed exports are not replayed in the background.
    val estado by viewModel.state.collectAsStateWithLifecycle()
    // Holds the message compartir returned on the last confirmation. It becomes null again after a
    // share that opens, so a previous error disappears once a share works.
    var mensajeCompartir by remember { mutableStateOf<String?>(null) }

    // This is keyed on the pair, so it runs again only when a different pair arrives. Options load
    // before the optional immediate export, for example when the pair ("cancion", "42") is given.
    LaunchedEffect(exportarAlAbrir) {
        viewModel.cargarOpciones()
        exportarAlAbrir?.let { (tipo, id) -> viewModel.exportarAlAbrir(tipo, id) }
    }

    Column(modifier = modifier.fillMaxSize()) {
        BarraDePantalla(titulo = "Exportar", onVolver = onVolver)

        // An export in progress replaces the whole task column. Fallo and Listo keep the list
        // visible, and Listo adds the confirmation drawn after the Column.
        val enCurso = estado.enCurso
        if (enCurso is CompartirViewModel.EstadoDeExportacion.EnCurso) {
            Cargando(detalle = "Preparando el archivo")
        } else {
            ColumnaDeTarea {
                (enCurso as? CompartirViewModel.EstadoDeExportacion.Fallo)?.let {
                    Aviso(
                        texto = it.mensaje,
                        onCerrar = viewModel::olvidarExportacion,
                    )
                }
                mensajeCompartir?.let { AvisoEnLinea(texto = it, tono = TonoDeEstado.BIEN) }

                val datos = estado.exportacion
                // The order of the cases matters: loading is checked first, so an empty repertoire
                // is never reported while it is still being read.
                when {
                    datos.cargando -> Cargando(detalle = "Leyendo tu repertorio")

                    !datos.hayContenido -> Estado(
                        titulo = "No hay nada que exportar",
                        detalle = "Tu repertorio está vacío. Crea una canción y podrás compartirla en un archivo.",
                        glifo = Glifo.COPIAR,
                    )

                    else -> {
                        Tarjeta {
                            Text(
                                text = "Todo el repertorio",
                                style = Tipografia.titulo,
                                color = tinta.textoPrincipal,
                            )
                            Aire(Medidas.aireMini)
                            // The counts come straight from the list sizes, for example "Tus 3
                            // canciones, 1 popurrís y 0 conciertos". The plural words are fixed,
                            // even when a count is 1.
                            Text(
                                text = "Tus ${datos.songs.size} canciones, ${datos.medleys.size} " +
                                    "popurrís y ${datos.events.size} conciertos, con sus relaciones. " +
                                    "Es lo que se manda para cambiar de móvil.",
                                style = Tipografia.secundario,
                                color = tinta.textoSecundario,
                            )
                            Aire(Medidas.aire)
                            // Exports everything in one file, as opposed to the per-item rows
                            // below.
                            Boton(
                                texto = "Exportar todo",
                                onClick = viewModel::exportarRepertorio,
                                glifo = Glifo.COPIAR,
                                anchoCompleto = true,
                            )
                        }

                        // Concerts, medleys and songs follow in that order. Each section, header
                        // included, is drawn only when its list has items.
                        if (datos.events.isNotEmpty()) {
                            EncabezadoDeSeccion(
                                texto = "Conciertos",
                            )
                            // Each row passes the raw id value of its item to the view model, so
                            // the closure captures only that string.
                            datos.events.forEach { concierto ->
                                FilaExportable(
                                    titulo = concierto.title,
                                    detalle = "${concierto.itemCount} elemento(s) en el orden " +
                                        "en que se tocan",
                                    descripcionDeAccion = "Exportar el concierto ${concierto.title}",
                                    onClick = { viewModel.exportarConcierto(concierto.id.value) },
                                )
                            }
                        }
                        if (datos.medleys.isNotEmpty()) {
                            EncabezadoDeSeccion(
                                texto = "Popurrís",
                            )
                            datos.medleys.forEach { medley ->
                                FilaExportable(
                                    titulo = medley.title,
                                    detalle = "${medley.segmentCount} tramo(s)",
                                    descripcionDeAccion = "Exportar el popurrí ${medley.title}",
                                    onClick = { viewModel.exportarPopurri(medley.id.value) },
                                )
                            }
                        }
                        if (datos.songs.isNotEmpty()) {
                            EncabezadoDeSeccion(
                                texto = "Canciones",
                            )
                            datos.songs.forEach { cancion ->
                                FilaExportable(
                                    titulo = cancion.title,
                                    detalle = "${cancion.sectionCount} sección(es)",
                                    descripcionDeAccion = "Exportar la canción ${cancion.title}",
                                    onClick = { viewModel.exportarCancion(cancion.id.value) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    (estado.enCurso as? CompartirViewModel.EstadoDeExportacion.Listo)?.let { listo ->
        Confirmacion(
            titulo = "Compartir «${listo.fichero.nombre}»",
            detalle = textoDeConfirmacion(listo),
            confirmar = "Compartir",
            onConfirmar = {
                mensajeCompartir = compartir(contexto, listo.fichero)
                viewModel.olvidarExportacion()
            },
            onCancelar = viewModel::olvidarExportacion,
            peligrosa = false,
        )
    }
}

/**
 * Builds the confirmation body by joining paragraphs with a blank line between them. The order is
 * the file summary, the fixed explanation of the Android menu, then every warning. For example,
 * two warnings give four paragraphs, and no warnings give two.
 */
fun textoDeConfirmacion(listo: CompartirViewModel.EstadoDeExportacion.Listo): String =
    buildList {
        add(listo.fichero.resumen)
        add(
            "Se abrirá el menú de Android para que elijas por dónde mandarlo: WhatsApp, correo, " +
                "Bluetooth o cualquier aplicación que reciba archivos.",
        )
        // Warnings are appended after the fixed text, so they always end the dialog body.
        addAll(listo.avisos)
    }.joinToString(separator = "\n\n")

/**
 * Escribe el fichero y abre la hoja de compartir. Devuelve el mensaje de
 * error, o null si se ha podido abrir.
 */
private fun compartir(contexto: Context, fichero: CompartirViewModel.FicheroListo): String? {
    // Any exception while writing becomes a user-facing message, and the early return means no
    // intent is built. When the exception has no message, "error desconocido" is shown in its
    // place.
    val uri = try {
        ArchivosOby.escribirParaCompartir(contexto, fichero.nombre, fichero.texto)
    } catch (error: Exception) {
        return "No se ha podido preparar el archivo: ${error.message ?: "error desconocido"}"
    }

    // Sends a single stream with a generic binary MIME type, so the chooser offers any app that
    // accepts files.
    val intencion = Intent(Intent.ACTION_SEND).apply {
        type = "application/octet-stream"
        // The receiving app gets the file through the URI returned by the write step, and the file
        // name is also sent as the subject.
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_SUBJECT, fichero.nombre)
        // Without the read grant, the app chosen in the share sheet could not open the content
        // URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    return try {
        // The grant is repeated on the chooser intent itself, together with NEW_TASK. NEW_TASK
        // lets startActivity work even when the context is not an Activity.
        val selector = Intent.createChooser(intencion, "Compartir ${fichero.nombre}").apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returning null signals success, and the caller stores that null, which clears any
        // earlier message.
        contexto.startActivity(selector)
        null
    } catch (error: Exception) {
        "No hay ninguna aplicación disponible para compartir el archivo."
    }
}

/**
 * One export row: a title and a detail line on the left, a secondary "Exportar" button on the
 * right, and a divider below.
 */
@Composable
private fun FilaExportable(
    titulo: String,
    detalle: String,
    descripcionDeAccion: String,
    onClick: () -> Unit,
) {
    val tinta = LocalTinta.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            // Weight 1f gives the text column all the width the button leaves, so the button keeps
            // its size. Long titles and details are cut to one line with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = titulo,
                    style = Tipografia.titulo,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = detalle,
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Boton(
                texto = "Exportar",
                onClick = onClick,
                jerarquia = JerarquiaDeBoton.SECUNDARIA,
                descripcion = descripcionDeAccion,
            )
        }
        // The divider sits below the row inside the outer column, so consecutive rows are
        // separated without extra spacing.
        Filo()
    }
}
