package dev.selvadex.feature.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.label
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.BarraDePantalla

private val RECORRIDO_MAX_FILAS = 40

@Composable
fun EditorDePopurriScreen(
    viewModel: MedleyEditorViewModel,
    onVolver: () -> Unit,
    onAbrirCancion: (String) -> Unit,
) {
    val tinta = LocalTinta.current
    val estado by viewModel.state.collectAsStateWithLifecycle()
    val noEncontrado by viewModel.notFound.collectAsStateWithLifecycle()
    val falloDeLectura by viewModel.falloDeLectura.collectAsStateWithLifecycle()
    var hojaActual by remember { mutableStateOf<Hoja?>(null) }
    var confirmacionVisible by remember { mutableStateOf(false) }
    // A plain local copy, because a property read through `by` cannot be smart-cast; the null
    // checks below rely on this val.
    val estadoActual = estado
    // Atrás cierra primero la hoja abierta; con cambios sin guardar pide confirmación.
    val alVolverAtras = remember(estadoActual, onVolver) {
        {
            // Back unwinds one layer per press: an open sheet closes first, then unsaved changes
            // raise the confirmation, and only a clean, sheetless screen leaves. The lambda reads
            // hojaActual from state at call time, so it is not a remember key.
            when {
                hojaActual != null -> hojaActual = null
                estadoActual?.isDirty == true -> confirmacionVisible = true
                else -> onVolver()
            }
        }
    }

    // The top bar's back arrow gets this same handler, so both paths follow the same rules.
    BackHandler(onBack = alVolverAtras)

    // Snapshot of the dialog flag for this composition; it disables Save and is handed to the
    // content while the dialog is up.
    val confirmando = confirmacionVisible
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            BarraDePantalla(
                titulo = estadoActual?.titleInput?.takeIf { it.isNotBlank() } ?: "Popurrí",
                subtitulo = cabeceraDelPopurri(estadoActual, noEncontrado),
                onVolver = alVolverAtras,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreSecciones),
            ) {
                // Order matters: not-found wins over a read failure, and a read failure wins over
                // the loading text, so a failed read never shows a spinner forever.
                when {
                    noEncontrado -> Estado(
                        titulo = "Ese popurrí ya no está",
                        descripcion = EditorMessages.notFound("El popurrí").text,
                        glifo = Glifo.POPURRI,
                        textoBoton = "Volver",
                        onBoton = onVolver,
                    )
                    falloDeLectura -> Estado(
                        titulo = "No fue posible cargar la información. Inténtalo de nuevo.",
                        descripcion = "El popurrí sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.POPURRI,
                        textoBoton = "Intentarlo de nuevo",
                        onBoton = remember(viewModel) { { viewModel.load() } },
                    )
                    estadoActual == null -> Cargando(texto = "Leyendo el popurrí")
                    else -> ContenidoDelPopurri(viewModel, estadoActual, confirmando) { hoja -> hojaActual = hoja }
                }
                Aire(altura = Medidas.aire)
            }
            // The save bar stays hidden until state exists and while the medley is missing. A read
            // failure with state already loaded still shows it.
            if (estadoActual != null && !noEncontrado) {
                Filo()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Medidas.margen)
                        .padding(vertical = Medidas.airePequeno),
                    horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PastillaDeEstado(
                        texto = estadoDeGuardado(estadoActual),
                        tono = tonoDeGuardado(estadoActual),
                    )
                    Boton(
                        texto = "Guardar",
                        onClick = remember(viewModel) { { viewModel.save() } },
                        modifier = Modifier.weight(1f),
                        habilitado = estadoActual.isDirty && estadoActual.hasSavableTitle && !confirmando,
                        descripcion = "Guardar los cambios del popurrí",
                    )
                }
            }
        }

        // Bound to a val so the `is` branches can smart-cast the sheet and read segmentId.
        when (val hoja = hojaActual) {
            Hoja.AnadirPieza -> if (estadoActual != null) {
                HojaAnadirPieza(
                    estado = estadoActual,
                    onAgregar = remember(viewModel) { { songId, desde, hasta ->
                        viewModel.onEvent(MedleyEditorEvent.AddSegment(songId, desde, hasta))
                        hojaActual = null
                    } },
                    onCerrar = remember { { hojaActual = null } },
                )
            }
            Hoja.TempoDelPopurri -> if (estadoActual != null) {
                HojaDeNumero(
                    titulo = "Tempo de todo el popurrí",
                    explicacion = "Fija el tempo único con el que se toca todo el popurrí: todas las piezas usan el mismo. Las canciones no cambian.",
                    etiquetaCampo = "Tempo en BPM",
                    valorActual = estadoActual.medley.tempoOverride?.value,
                    minimo = 20,
                    maximo = 400,
                    textoConfirmar = "Aplicar",
                    pista = "Por ejemplo, 96",
                    rango = "De 20 a 400 BPM.",
                    textoQuitar = "Quitar: usar el tempo de la primera pieza",
                    onConfirmar = remember(viewModel) { { bpm ->
                        viewModel.onEvent(MedleyEditorEvent.SetTempoOverride(bpm))
                        hojaActual = null
                    } },
                    onQuitar = if (estadoActual.medley.tempoOverride != null) {
                        remember(viewModel) { {
                            viewModel.onEvent(MedleyEditorEvent.SetTempoOverride(null))
                            hojaActual = null
                        } }
                    } else {
                        null
                    },
                    onCancelar = remember { { hojaActual = null } },
                )
            }
            Hoja.TonalidadDelPopurri -> if (estadoActual != null) {
                HojaDeTonalidad(
                    titulo = "Tonalidad de todo el popurrí",
                    explicacion = "Sobrescribe la tonalidad mientras suena el popurrí, por encima de la de cada canción. La canción no cambia.",
                    tonoActual = estadoActual.medley.keyOverride,
                    onCambiar = remember(viewModel) { { tono ->
                        viewModel.onEvent(MedleyEditorEvent.SetKeyOverride(tono))
                        hojaActual = null
                    } },
                    onCancelar = remember { { hojaActual = null } },
                )
            }
            is Hoja.OpcionesDePieza -> {
                // El índice se mira siempre por id, en el momento.
                val indice = indiceDe(estadoActual, hoja.segmentId)
                // The segment is looked up by id each time. getOrNull keeps a stale index from
                // throwing if the list shrank since the sheet opened.
                val segmento = indice?.let { estadoActual?.medley?.segments?.getOrNull(it) }
                // If the segment is gone, nothing is drawn but hojaActual stays set. The next Back
                // press just clears it.
                if (estadoActual != null && indice != null && segmento != null) {
                    val songOption = cancionDe(estadoActual, segmento.source.songId)
                    HojaOpcionesDePieza(
                        numero = indice + 1,
                        total = estadoActual.medley.segments.size,
                        segmento = segmento,
                        songOption = songOption,
                        onAbrirCancion = remember(onAbrirCancion, segmento) { { onAbrirCancion(segmento.source.songId.value) } },
                        onAbrirRepeticiones = remember { { hojaNueva -> hojaActual = hojaNueva } },
                        onMover = remember(viewModel, indice) { { destino ->
                            viewModel.onEvent(MedleyEditorEvent.MoveSegment(indice, destino))
                            hojaActual = null
                        } },
                        onQuitar = remember(viewModel, segmento) { {
                            // Removal goes by id, not by index, so it still hits the right segment
                            // if the order changed.
                            viewModel.onEvent(MedleyEditorEvent.RemoveSegment(segmento.id))
                            hojaActual = null
                        } },
                        onCerrar = remember { { hojaActual = null } },
                    )
                }
            }
            is Hoja.TramoDePieza -> {
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                if (estadoActual != null && segmento != null) {
                    val indice = indiceDe(estadoActual, hoja.segmentId)
                    HojaTramoDePieza(
                        numero = (indice ?: 0) + 1,
                        segmento = segmento,
                        songOption = cancionDe(estadoActual, segmento.source.songId),
                        onConfirmar = remember(viewModel, segmento) { { desde, hasta ->
                            viewModel.onEvent(MedleyEditorEvent.SetSegmentRange(segmento.id, desde, hasta))
                            // Sub-sheets return to the piece's options rather than closing, both
                            // on confirm and on cancel.
                            hojaActual = Hoja.OpcionesDePieza(segmento.id)
                        } },
                        onCancelar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            is Hoja.RepeticionesDePieza -> {
                val indice = indiceDe(estadoActual, hoja.segmentId)
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                // A non-null segment from segmentoDe already implies loaded state, so only the id
                // lookups are checked here.
                if (segmento != null && indice != null) {
                    HojaDeNumero(
                        titulo = "Repeticiones de la pieza ${indice + 1}",
                        explicacion = "Cuántas veces seguidas se toca este tramo antes de pasar al siguiente.",
                        etiquetaCampo = "Veces",
                        valorActual = segmento.repeat.times,
                        minimo = 1,
                        maximo = 512,
                        textoConfirmar = "Aplicar",
                        pista = "1",
                        rango = "De 1 a 512 veces.",
                        onConfirmar = remember(viewModel, segmento) { { veces ->
                            viewModel.onEvent(MedleyEditorEvent.SetSegmentRepeats(segmento.id, veces))
                            hojaActual = Hoja.OpcionesDePieza(segmento.id)
                        } },
                        onCancelar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            is Hoja.TransicionDePieza -> {
                val indice = indiceDe(estadoActual, hoja.segmentId)
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                if (estadoActual != null && indice != null && segmento != null) {
                    // With a single segment, index 0 is also the last one, so its exit note is
                    // shown.
                    val ultima = indice == estadoActual.medley.segments.lastIndex
                    HojaDeOpciones(
                        titulo = "Cómo se sale de la pieza ${indice + 1}",
                        explicacion = "Ahora: ${label(segmento.transition)}." + if (ultima) {
                            " Es la última pieza: su salida no lleva a ninguna parte."
                        } else {
                            ""
                        },
                        opciones = TransicionesDelPopurri.ofrecidas.map { salida ->
                            OpcionDeHoja(
                                text = salida.texto,
                                glifo = salida.glifo,
                                onClick = remember(viewModel, segmento, salida) {
                                    {
                                        // remember is keyed per offered exit, so each option keeps
                                        // its own handler across recompositions.
                                        viewModel.onEvent(MedleyEditorEvent.SetTransition(segmento.id, salida.transicion))
                                        hojaActual = Hoja.OpcionesDePieza(segmento.id)
                                    }
                                },
                            )
                        },
                        onCerrar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            null -> Unit
        }

        if (confirmando) {
            Confirmacion(
                titulo = "Tienes cambios sin guardar",
                descripcion = "Si sales ahora se pierde lo que has cambiado. También puedes descartar los cambios y seguir aquí.",
                textoConfirmar = "Salir sin guardar",
                onConfirmar = remember(onVolver) { {
                    // The dialog flag is cleared before leaving, so it is not left set if the
                    // screen is kept.
                    confirmacionVisible = false
                    onVolver()
                } },
                onCancelar = remember { { confirmacionVisible = false } },
                textoSecundario = "Descartar los cambios",
                onSecundario = remember(viewModel) { {
                    // The secondary action reverts to the saved medley and stays on the screen.
                    // Once isDirty is false, the next Back press leaves directly.
                    viewModel.onEvent(MedleyEditorEvent.Revert)
                    confirmacionVisible = false
                } },
            )
        }
    }
}
