package dev.selvadex.app.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.ui.Confirmacion

/**
 * Sesion local. Cuando hay una sesion en vivo y un rol elegido, la
 * preparacion deja paso a la superficie de la sesion.
 */
@Composable
fun PantallaDeSesion(
    viewModel: SessionViewModel,
    onVolver: () -> Unit,
    modifier: Modifier = Modifier,
    /** Si la ayuda contextual esta habilitada. */
    ayudaHabilitada: Boolean = true,
    /** Avisos de ayuda descartados por el usuario. */
    avisosDescartados: Set<String> = emptySet(),
    /** Descarta un aviso de ayuda. */
    onDescartarAviso: (String) -> Unit = {},
    /** Nombre con que este aparato se presenta en la sala. */
    nombreDeEsteAparato: String? = null,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current

    // Registration is redone if the lifecycle owner changes. The block's result is the dispose
    // handler, so registrarSesion must return one.
    DisposableEffect(lifecycle) { lifecycle.registrarSesion(viewModel, this) }

    /** Peticion pendiente de confirmar; mientras hay una, se pide acuse. */
    var peticion by remember { mutableStateOf<Peticion?>(null) }
    var mostrarMusicos by remember { mutableStateOf(false) }
    /**
     * Solicitudes de entrada que el director ha ocultado sin rechazarlas.
     * Se recorta a las solicitudes que siguen pendientes.
     */
    val descartadosState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The holder itself is kept so it can go to the helpers further down, next to the delegated
    // variable.
    var descartados by descartadosState
    /** Sesion elegida que pide contrasena antes de unirse. */
    val sesionElegidaState = remember { mutableStateOf<DiscoveredSession?>(null) }
    var sesionElegida by sesionElegidaState

    /** Una vez cerrada, la ayuda deja de mostrarse. */
    var ayudaCerrada by remember { mutableStateOf(false) }
    // Recomputed only when the enabled flag or the discarded set changes. The text may be null
    // even when visible.
    val ayudaTexto = remember(ayudaHabilitada, avisosDescartados) {
        if (ContextualHelp.isVisible(
                "session.localFreedom",
                ayudaHabilitada,
                avisosDescartados,
            )
        ) {
            ContextualHelp.hint("session.localFreedom")?.text
        } else {
            null
        }
    }
    // Closing hides the hint only while this state is remembered. Discarding also reports the key
    // through onDescartarAviso.
    val ayuda = if (ayudaCerrada) null else ayudaTexto

    // Olvida los descartes de solicitudes que ya no estan pendientes.
    val sesionDeUi = state.pending
    // Keyed on the pending list, so hidden requests are pruned whenever it changes. The set is
    // only rewritten when some hidden entry has left the list: hidden {a, b} with pending {b, c}
    // becomes {b}.
    LaunchedEffect(sesionDeUi) {
        val existentes = state.pending.map { it.fingerprint }.toSet()
        if (descartados.any { it !in existentes }) {
            descartados = descartados.intersect(existentes)
        }
    }

    val sesion = state.live
    // A live session alone is not enough: while the role is NONE, preparation is still shown.
    if (sesion != null && state.role != SessionRoleChoice.NONE) {
        SuperficieDeSesion(
            estado = state,
            sesion = sesion,
            viewModel = viewModel,
            nombreLocal = nombreDeEsteAparato,
            onPeticion = { peticion = it },
            onVerMusicos = { mostrarMusicos = true },
            modifier = modifier,
        )
    } else {
        PreparacionDeSesion(
            estado = state,
            viewModel = viewModel,
            onVolver = onVolver,
            onElegirSesion = { sesionElegida = it },
            nombreLocal = nombreDeEsteAparato,
            ayuda = ayuda,
            onCerrarAyuda = { ayudaCerrada = true },
            onDescartarAyuda = {
                onDescartarAviso("session.localFreedom")
                ayudaCerrada = true
            },
            onPeticion = { peticion = it },
            modifier = modifier,
        )
    }

    if (mostrarMusicos) {
        // A request raised from the panel closes the panel first, so it and the confirmation are
        // never open together.
        PanelDeMusicos(
            estado = state,
            onRevocar = viewModel::revoke,
            onAprobar = viewModel::approve,
            onRechazar = viewModel::reject,
            onRegenerarContrasena = viewModel::regeneratePassword,
            onCerrar = { mostrarMusicos = false },
            onPeticion = { mostrarMusicos = false; peticion = it },
        )
    }

    // Both confirm and cancel clear the request; confirm runs it before clearing.
    peticion?.let { p ->
        val texto = textoDe(p)
        Confirmacion(
            titulo = texto.titulo,
            detalle = texto.detalle,
            confirmar = texto.confirmar,
            onConfirmar = { ejecutar(p, viewModel); peticion = null },
            onCancelar = { peticion = null },
            peligrosa = texto.peligrosa,
        )
    }

    // A blank label falls back to the service name.
    sesionElegida?.let { sesionPorContrasena ->
        val nombreMostrado =
            if (sesionPorContrasena.label.isBlank()) sesionPorContrasena.serviceName
            else sesionPorContrasena.label
        PedirContrasena(
            estado = state,
            nombreSesion = nombreMostrado,
            onContrasenaCambiada = viewModel::setSessionPasswordInput,
            onConfirmar = { confirmarContrasena(viewModel, sesionPorContrasena, sesionElegidaState) },
            onCancelar = { cancelarContrasena(viewModel, sesionElegidaState) },
        )
    }

    // Al director se le muestra la primera solicitud de entrada que no haya ocultado.
    if (state.role == SessionRoleChoice.DIRECTOR) {
        // Only one request is shown at a time. The next appears once this one leaves the pending
        // list or is hidden.
        val candidato = state.pending.firstOrNull { it.fingerprint !in descartados }
        if (candidato != null) {
            SolicitudDeEntrada(
                solicitud = candidato,
                onAprobar = { aprobarSolicitud(viewModel, candidato) },
                onRechazar = { rechazarSolicitud(viewModel, candidato) },
                onDescartarDelDirector = { descartarSolicitud(candidato, descartadosState) },
            )
        }
    }
}
