package dev.selvadex.feature.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import dev.selvadex.application.presentation.SectionEditorEvent
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.ValorDeCampo
import dev.selvadex.ui.colorDeSeccion

private fun leerAccionTrasGuardar(state: MutableState<Boolean>): Boolean = state.value
private fun fijarAccionTrasGuardar(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerOpcionesAbiertas(state: MutableState<Boolean>): Boolean = state.value
private fun fijarOpcionesAbiertas(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerMenuSeccion(state: MutableState<Boolean>): Boolean = state.value
private fun fijarMenuSeccion(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerConfirmarBorrado(state: MutableState<Boolean>): Boolean = state.value
private fun fijarConfirmarBorrado(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerPosicion(state: MutableState<Posicion?>): Posicion? = state.value
private fun leerCompasPendiente(state: MutableState<Int?>): Int? = state.value
private fun leerEditorAbierto(state: MutableState<Boolean>): Boolean = state.value
private fun fijarEditorAbierto(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerAcordes(state: MutableState<List<String>>): List<String> = state.value

// Volver atrás con cambios pendientes pide qué hacer en lugar de salir.
private fun alVolverAtras(
    onBack: () -> Unit,
    state: State<SectionEditorState?>,
    mostrarOpciones: MutableState<Boolean>,
) {
    val ui = editorState(state)
    // A null state has nothing to lose, so it leaves directly.
    if (ui != null && ui.isDirty) fijarOpcionesAbiertas(mostrarOpciones, true)
    else onBack()
}

// Close whatever is open, one at a time, before leaving the screen.
private fun alCerrar(
    onBack: () -> Unit,
    mostrarOpciones: MutableState<Boolean>,
    mostrarMenuSeccion: MutableState<Boolean>,
    mostrarConfirmarBorrado: MutableState<Boolean>,
    posicionActiva: MutableState<Posicion?>,
    compasPendiente: MutableState<Int?>,
) {
    // Order sets priority: each call closes only the first open item, so several back presses may
    // be needed. onBack runs only when nothing is open.
    when {
        leerOpcionesAbiertas(mostrarOpciones) -> fijarOpcionesAbiertas(mostrarOpciones, false)
        leerMenuSeccion(mostrarMenuSeccion) -> {
            fijarMenuSeccion(mostrarMenuSeccion, false)
        }
        leerConfirmarBorrado(mostrarConfirmarBorrado) ->
            fijarConfirmarBorrado(mostrarConfirmarBorrado, false)
        leerPosicion(posicionActiva) != null -> fijarPosicion(posicionActiva, null)
        leerCompasPendiente(compasPendiente) != null -> fijarCompasPendiente(compasPendiente, null)
        else -> onBack()
    }
}

private fun guardarYCambiar(
    model: SectionEditorViewModel,
    accionTrasGuardar: MutableState<Boolean>,
) {
    // The flag is raised before save() so it is already set when the save outcome is observed,
    // even if that happens during the call.
    fijarAccionTrasGuardar(accionTrasGuardar, true)
    model.save()
}

private fun alElegirAcorde(
    model: SectionEditorViewModel,
    posicion: Posicion,
    acordes: MutableState<List<String>>,
    posicionActiva: MutableState<Posicion?>,
    simbolo: String,
    tonalidad: String?,
) {
    // The measure and position go both into the event and into the ChordEvent it carries, so both
    // must come from the same Posicion.
    model.onEvent(
        SectionEditorEvent.SetChordAt(
            posicion.compas,
            posicion.posicion,
            ChordEvent(posicion.compas, posicion.posicion, simbolo, tonalidad),
        )
    )
    // Moves the chosen chord to the front of the recent list, drops repeats and keeps at most 8.
    // Picking "G" with ["C", "G", "Am"] gives ["G", "C", "Am"].
    fijarAcordes(acordes, (listOf(simbolo) + leerAcordes(acordes)).distinct().take(8))
    // Clearing the active position closes the chord picker once the chord is applied.
    fijarPosicion(posicionActiva, null)
}

private fun alQuitarAcorde(
    model: SectionEditorViewModel,
    posicion: Posicion,
    posicionActiva: MutableState<Posicion?>,
) {
    model.onEvent(SectionEditorEvent.RemoveChord(posicion.compas, posicion.posicion))
    fijarPosicion(posicionActiva, null)
}

private fun alCambiarCompas(
    model: SectionEditorViewModel,
    compas: Int,
    compasPendiente: MutableState<Int?>,
    signatura: TimeSignature,
) {
    model.onEvent(SectionEditorEvent.SetMeasureChange(compas, signatura))
    // Clearing the pending measure closes the time-signature choice after it is sent.
    fijarCompasPendiente(compasPendiente, null)
}

private fun alBorrarSeccion(
    model: SectionEditorViewModel,
    onBack: () -> Unit,
    mostrarConfirmarBorrado: MutableState<Boolean>,
) {
    // The confirmation closes before deleting. Leaving is handed to deleteSection as onBack rather
    // than called here.
    fijarConfirmarBorrado(mostrarConfirmarBorrado, false)
    model.deleteSection(onBack)
}

// Descartar: cierra las opciones de salida y sale sin guardar.
private fun alDescartarYSalir(
    onBack: () -> Unit,
    mostrarOpciones: MutableState<Boolean>,
) {
    // Options close first so the dialog is not left open if the screen stays.
    fijarOpcionesAbiertas(mostrarOpciones, false)
    onBack()
}

private fun alGuardarYSalir(
    model: SectionEditorViewModel,
    mostrarOpciones: MutableState<Boolean>,
    accionTrasGuardar: MutableState<Boolean>,
) {
    fijarOpcionesAbiertas(mostrarOpciones, false)
    // Same steps as guardarYCambiar, after first closing the exit options.
    fijarAccionTrasGuardar(accionTrasGuardar, true)
    model.save()
}

@Composable
private fun TarjetaQueSeccionEs(
    ui: SectionEditorState,
    opcionesAbiertas: Boolean,
    onAlternarOpciones: () -> Unit,
    onEvento: (SectionEditorEvent) -> Unit,
) {
    val tinta = LocalTinta.current
    Tarjeta {
        EncabezadoDeSeccion("Qué sección es")
        // Every name edit becomes a SetName event. The remembered lambdas are rebuilt only when
        // onEvento changes.
        CampoDeTexto(
            ui.section.name,
            remember(onEvento) { { n: String -> onEvento(SectionEditorEvent.SetName(n)) } },
            "Nombre",
            placeholder = "Verso, Coro, Solo…",
            valor = ValorDeCampo.PROTAGONISTA,
            maxLength = 40,
            error = ui.section.kind == SectionKind.CUSTOM,
            textoDeError = "Una sección necesita un nombre.",
        ) {
            Box(
                Modifier.width(6.dp).height(28.dp)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(colorDeSeccion(ui.section.kind))
            )
        }
        // The custom label field exists only for CUSTOM kinds.
        if (ui.section.kind == SectionKind.CUSTOM) {
            CampoDeTexto(
                ui.section.customLabel.orEmpty(),
                remember(onEvento) { { l: String -> onEvento(SectionEditorEvent.SetCustomLabel(l)) } },
                "Cómo se llama este tipo de sección",
                placeholder = "Estribillo, Puente cantado…",
                textoDeAyuda = "Es el nombre que se verá en la tira y en las listas.",
                maxLength = 40,
            )
        }
        OpcionesPlegables(
            "Tipos de sección",
            opcionesAbiertas,
            onAlternarOpciones,
            ui.section.kind.defaultLabel,
        ) {
            // Chip index i maps straight to SectionKind.entries[i], so labels, selection and
            // events all share the same order.
            val kinds = SectionKind.entries
            SelectorDeChips(
                items = kinds.map { it.defaultLabel },
                selectedIndex = kinds.indexOf(ui.section.kind),
                onSelected = remember(onEvento) {
                    { i: Int -> onEvento(SectionEditorEvent.SetKind(kinds[i])) }
                },
                descripcion = remember {
                    { i: Int -> "Tipo de sección: ${kinds[i].defaultLabel}" }
                },
            )
        }
    }
}
