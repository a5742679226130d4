/*
 * Shows the local network session screen and chooses between two trees on each recomposition: a
 * setup flow (pick a role, prepare a concert as director or find a session as a musician) and the
 * live surface once a live state exists and a role is chosen. State flows one way, from the view
 * model's `state` into the composables, while user actions go back through view model calls.
 * Sensitive actions never call the view model directly; they are stored as a pending `Peticion`,
 * shown in a confirmation dialog, and run through `ejecutar` only when confirmed. Screen-local
 * state holds the open dialogs, the hidden admission requests and the chosen session that still
 * needs a password, and it survives only while the composition does.
 */
package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.feature.live.ContextoDeSesion
import dev.selvadex.feature.live.SuperficieDeDirecto
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.security.AdmissionLedger
import dev.selvadex.network.session.DiscoveryPhase
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoDeModalAbierto
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Campo
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.Icono
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.ManijaDeHoja
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Movimiento
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.PanelDeHoja
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entrada
import dev.selvadex.ui.entradaEnLista
import dev.selvadex.ui.superficieDeHoja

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
    // Collected with the lifecycle, so the flow is not observed while the owner is below the
    // started state; every read of `state` below comes from this one snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect below is keyed on this owner, so a new owner removes the old observer and
    // registers a fresh one.
    val lifecycle = LocalLifecycleOwner.current

    // With the standard lifecycle registry, a new observer is first caught up to the owner's
    // current state, so an already resumed screen also triggers `onScreenResumed` right after
    // registration, not only after returning from the background.
    DisposableEffect(lifecycle) { registrarSesion(lifecycle, viewModel, this) }

    /** Peticion pendiente de confirmar; mientras hay una, se pide acuse. */
    var peticion by remember { mutableStateOf<Peticion?>(null) }
    // Set by the footer button of the live surface and cleared by the panel's close or by picking
    // an action in the panel.
    var mostrarMusicos by remember { mutableStateOf(false) }
    /**
     * Solicitudes de entrada que el director ha ocultado sin rechazarlas.
     * Se recorta a las solicitudes que siguen pendientes.
     */
    val descartadosState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // The raw `MutableState` is kept next to the delegate so the helper functions below can read
    // and replace the set outside composition.
    var descartados by descartadosState
    /** Sesion elegida que pide contrasena antes de unirse. */
    val sesionElegidaState = remember { mutableStateOf<DiscoveredSession?>(null) }
    // Non-null only while the password dialog is open; setting it opens the dialog and the confirm
    // and cancel helpers set it back to null.
    var sesionElegida by sesionElegidaState

    /** Una vez cerrada, la ayuda deja de mostrarse. */
    var ayudaCerrada by remember { mutableStateOf(false) }
    // Recomputed only when the enable flag or the dismissed set changes; a hint that is disabled,
    // dismissed for good or has no text resolves to null and no help block is drawn.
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
    // Closing with "Entendido" only hides the hint for as long as this composition keeps
    // `ayudaCerrada`; "No volver a mostrar" also reports the dismissal upward so `ayudaTexto`
    // stays null later.
    val ayuda = if (ayudaCerrada) null else ayudaTexto

    // Olvida los descartes de solicitudes que ya no estan pendientes.
    val sesionDeUi = state.pending
    // Keyed on the pending list, so it runs again each time the list changes. Example: hidden {a,
    // b} with pending [b, c] gives existing {b, c}; since a is missing, the hidden set becomes
    // {b}. When nothing is stale the set is left untouched, avoiding a needless state write.
    LaunchedEffect(sesionDeUi) {
        val existentes = state.pending.map { it.fingerprint }.toSet()
        if (descartados.any { it !in existentes }) {
            descartados = descartados.intersect(existentes)
        }
    }

    val sesion = state.live
    // Both conditions are needed: a live state with no chosen role still shows the setup flow,
    // whose role picker then appears.
    if (sesion != null && state.role != SessionRoleChoice.NONE) {
        SuperficieDeSesion(
            estado = state,
            live = sesion,
            viewModel = viewModel,
            nombreDeEsteAparato = nombreDeEsteAparato,
            onPeticion = { peticion = it },
            onAbrirMusicos = { mostrarMusicos = true },
            modifier = modifier,
        )
    } else {
        // The setup flow gets two routes into the shared dialogs: `onElegirSesion` opens the
        // password prompt and `onPeticionRepertorio` opens the confirmation dialog.
        PreparacionDeSesion(
            state = state,
            model = viewModel,
            onVolver = onVolver,
            onElegirSesion = { sesionElegida = it },
            nombreDeEsteAparato = nombreDeEsteAparato,
            ayuda = ayuda,
            onAyudaEntendido = { ayudaCerrada = true },
            onAyudaNoVolver = {
                onDescartarAviso("session.localFreedom")
                ayudaCerrada = true
            },
            onPeticionRepertorio = { peticion = it },
            modifier = modifier,
        )
    }

    // The panel, the confirmation, the password prompt and the admission sheet are all emitted
    // after the main tree, so each one that is active is drawn on top of it.
    if (mostrarMusicos) {
        // Choosing an action inside the panel first closes it and then stores the request, so the
        // confirmation dialog is the only overlay left open.
        PanelDeMusicos(
            estado = state,
            onRevocar = viewModel::revoke,
            onAprobar = viewModel::approve,
            onRechazar = viewModel::reject,
            onRotarInvitacion = viewModel::regeneratePassword,
            onCerrar = { mostrarMusicos = false },
            onPeticion = { mostrarMusicos = false; peticion = it },
        )
    }

    // The request is cleared after `ejecutar` runs and also on cancel, so each confirmation
    // performs at most one action; a dismissal outside the dialog goes through `onCancelar`, as
    // far as `Confirmacion` wires it.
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

    // Picking a session in the list only stores it; the join happens later, in
    // `confirmarContrasena`.
    sesionElegida?.let { sesionPorContrasena ->
        val nombreMostrado =
            if (sesionPorContrasena.label.isBlank()) sesionPorContrasena.serviceName
            else sesionPorContrasena.label
        // The prompt names the session by its label, falling back to the raw service name when the
        // label is blank; the typed text lives in the view model, not in this screen.
        PedirContrasena(
            state = state,
            nombreDeLaSesion = nombreMostrado,
            onCambiar = viewModel::setSessionPasswordInput,
            onEntrar = { confirmarContrasena(viewModel, sesionPorContrasena, sesionElegidaState) },
            onCancelar = { cancelarContrasena(viewModel, sesionElegidaState) },
        )
    }

    // Al director se le muestra la primera solicitud de entrada que no haya ocultado.
    if (state.role == SessionRoleChoice.DIRECTOR) {
        // Only one request sheet is shown at a time. Example: pending [a, b, c] with a hidden
        // shows b; hiding b then shows c; once all are hidden, no sheet is drawn until a new
        // fingerprint arrives.
        val candidato = state.pending.firstOrNull { it.fingerprint !in descartados }
        if (candidato != null) {
            // Accept and reject go straight to the view model without a confirmation step, while
            // "Ahora no" only changes this screen's hidden set.
            SolicitudDeEntrada(
                join = candidato,
                onAceptar = { aprobarSolicitud(viewModel, candidato) },
                onRechazar = { rechazarSolicitud(viewModel, candidato) },
                onAhoraNo = { descartarSolicitud(candidato, descartadosState) },
            )
        }
    }
}

// Tells the model when the screen comes back to the foreground; the observer is removed on dispose.
private fun registrarSesion(
    owner: LifecycleOwner,
    model: SessionViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Only `ON_RESUME` is acted on; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, evento ->
        if (evento == Lifecycle.Event.ON_RESUME) {
            model.onScreenResumed()
        }
    }
    // Adding the observer and removing it on dispose must stay paired; without the removal, the
    // lifecycle would keep a reference to the model after this screen leaves the composition.
    owner.lifecycle.addObserver(observer)
    // Returned as the effect's result, so Compose runs the removal when the key changes or the
    // composable leaves.
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

/**
 * Reads a Boolean state holder outside composition; it returns whatever value the holder currently
 * has.
 */
private fun getFirstFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the holder directly, which schedules a recomposition of any reader of that state.
 */
private fun setFirstFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads a non-null request holder; the screen's own request state is nullable, so this fits only
 * holders that can never be empty.
 */
private fun getPeticion(state: MutableState<Peticion>): Peticion {
    return state.value
}

/**
 * Same read as `getFirstFlag`, for a second Boolean holder.
 */
private fun getSecondFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Same write as `setFirstFlag`, for a second Boolean holder.
 */
private fun setSecondFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Returns the current set of hidden request fingerprints from its holder.
 */
private fun getFingerprints(state: MutableState<Set<String>>): Set<String> {
    return state.value
}

/**
 * Returns the chosen session, or null when no password prompt is open.
 */
private fun getDiscoveredSession(state: MutableState<DiscoveredSession?>): DiscoveredSession? {
    return state.value
}

/**
 * Passing null closes the password prompt, because the screen draws the prompt only while this
 * holder is non-null.
 */
private fun setDiscoveredSession(state: MutableState<DiscoveredSession?>, value: DiscoveredSession?) {
    state.value = value
}

/**
 * Replaces the whole set; since the set is immutable, a new value is what makes readers recompose.
 */
private fun setFingerprints(state: MutableState<Set<String>>, value: Set<String>) {
    state.value = value
}

// Closes the password prompt and joins the chosen session.
private fun confirmarContrasena(
    model: SessionViewModel,
    session: DiscoveredSession,
    state: MutableState<DiscoveredSession?>,
) {
    // The prompt is closed before joining, so it does not stay on screen while the join runs.
    setDiscoveredSession(state, null)
    // The password is not passed here; the join relies on the input already stored in the view
    // model through `setSessionPasswordInput`.
    model.join(session)
}

// Closes the password prompt and clears the typed password.
private fun cancelarContrasena(model: SessionViewModel, state: MutableState<DiscoveredSession?>) {
    // Closing happens first, so the dialog disappears even if clearing the input triggers other
    // state updates.
    setDiscoveredSession(state, null)
    // Clearing the input keeps a typed password from being prefilled the next time any session
    // prompt opens.
    model.setSessionPasswordInput("")
}

/**
 * Approval is keyed by the request's fingerprint, not by its display name, so two devices with the
 * same name stay distinct.
 */
private fun aprobarSolicitud(model: SessionViewModel, join: AdmissionLedger.PendingJoin) {
    model.approve(join.fingerprint)
}

/**
 * Rejection uses the same fingerprint key as approval.
 */
private fun rechazarSolicitud(model: SessionViewModel, join: AdmissionLedger.PendingJoin) {
    model.reject(join.fingerprint)
}

// Remembers the pending join's fingerprint in the screen's set.
private fun descartarSolicitud(join: AdmissionLedger.PendingJoin, state: MutableState<Set<String>>) {
    // Adding a fingerprint that is already present leaves the set the same size, so repeated
    // "Ahora no" taps are harmless; the effect in `PantallaDeSesion` removes it again once the
    // request is no longer pending.
    setFingerprints(state, getFingerprints(state) + join.fingerprint)
}

/**
 * Superficie de la sesión en curso: controles en directo sobre [SuperficieDeDirecto]
 * y hoja de opciones de la sesión.
 */
@Composable
private fun SuperficieDeSesion(
    estado: SessionUiState,
    live: LiveState,
    viewModel: SessionViewModel,
    nombreDeEsteAparato: String?,
    onPeticion: (Peticion) -> Unit,
    onAbrirMusicos: () -> Unit,
    modifier: Modifier,
) {
    // Computed once per recomposition and shared by the controls, the footer and the options
    // sheet, so a role change updates all three together.
    val director = estado.role == SessionRoleChoice.DIRECTOR
    var hojaVisible by remember { mutableStateOf(false) }
    // La pantalla no se apaga mientras suena o hay cuenta atrás.
    val view = LocalView.current
    // A pre-count in progress counts as playing, so the screen stays awake during the count-in
    // before the music starts.
    val reproduciendo = live.isPlaying || live.preCount != null
    // Keyed on both the view and the flag: when `reproduciendo` flips, the old effect is disposed
    // (clearing the flag) and the new one sets the current value, so the flag always matches
    // playback.
    DisposableEffect(view, reproduciendo) {
        // The dispose step sets the flag to false unconditionally, so leaving the live surface
        // releases the keep-awake even in the middle of playback.
        view.keepScreenOn = reproduciendo
        onDispose { view.keepScreenOn = false }
    }

    Column(modifier.fillMaxSize().background(LocalTinta.current.fondo)) {
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Previous and next item are passed as null for non-directors through `takeIf`, while
            // section, tempo, seek and stop stay wired for every role; the exit button opens the
            // session sheet instead of leaving.
            SuperficieDeDirecto(
                live = live,
                evento = estado.effectiveSessionName.ifBlank { "Sesión" },
                permiteDirigir = director,
                onSalir = { hojaVisible = true },
                onPlayPausa = viewModel::togglePlay,
                onDetener = { onPeticion(Peticion.DETENER) },
                onReiniciar = { accionDeLaSesion(viewModel, live) },
                onSeccionAnterior = { viewModel.command(SessionCommand.PreviousSection) },
                onSeccionSiguiente = { viewModel.command(SessionCommand.NextSection) },
                onRetocarTempo = { accionDeLaSesionConIndice(viewModel, live, it) },
                onTemaAnterior = { viewModel.command(SessionCommand.PreviousItem) }.takeIf { director },
                onTemaSiguiente = { viewModel.command(SessionCommand.NextItem) }.takeIf { director },
                descripcionDeSalir = "Acciones de la sesión",
                pie = {
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = Medidas.objetivo),
                        Arrangement.Center, Alignment.CenterVertically,
                    ) {
                        // The director's footer shows the musician or request count and opens the
                        // musicians panel; a musician's footer opens the session sheet, which
                        // holds only the leave option.
                        if (director) {
                            BotonDeTexto(
                                textoDeMusicos(estado), onAbrirMusicos, glifo = Glifo.RED_GRUPO,
                                color = LocalTinta.current.textoSecundario,
                            )
                        } else {
                            // Without a known device name the footer falls back to a generic
                            // phrase.
                            BotonDeTexto(
                                if (nombreDeEsteAparato == null) "Tocas tu parte" else "Tocas como $nombreDeEsteAparato",
                                { hojaVisible = true }, glifo = Glifo.RED,
                                color = LocalTinta.current.textoSecundario,
                            )
                        }
                    }
                },
                contexto = { ContextoDeSesion(fraseDeEnlace(estado.connection, director), estado.connection == ConnectionState.CONNECTED) },
            )
        }
    }

    // The sheet title falls back to a default word when the session name is blank, in line with
    // the event title passed to the live surface.
    if (hojaVisible) {
        HojaDeOpciones(
            titulo = estado.effectiveSessionName.ifBlank { "Sesión" },
            opciones = opcionesDeLaSesion(director) { onPeticion(it) },
            onCerrar = { hojaVisible = false },
            detalle = detalleDeLaSesion(estado),
        )
    }
}

/** Vuelve al principio de la sección en curso, para todos: una orden de la sesión. */
private fun accionDeLaSesion(viewModel: SessionViewModel, live: LiveState) {
    // Seeks to position 0 inside the current section id, so it restarts the section rather than
    // the whole item.
    viewModel.command(SessionCommand.Seek(live.sectionId, 0))
}

/** Retoca el tempo en [paso] pulsos por minuto, para todos: una orden de la sesión. */
private fun accionDeLaSesionConIndice(viewModel: SessionViewModel, live: LiveState, paso: Int) {
    // There is no clamping here; the new tempo is the live effective tempo plus the step. Example:
    // 120 with a step of -5 sends `SetTempo(115)`.
    viewModel.command(SessionCommand.SetTempo(live.effectiveTempo + paso))
}

/** El recuento de músicos, o el de las solicitudes pendientes si las hay. */
private fun textoDeMusicos(estado: SessionUiState): String = when {
    // Las solicitudes pendientes van antes que el recuento de músicos.
    estado.pending.isNotEmpty() ->
        if (estado.pending.size == 1) "1 solicitud pendiente"
        else "${estado.pending.size} solicitudes pendientes"
    // Reached only with no pending requests, so the count of musicians is hidden while any request
    // waits. Example: 3 musicians and 1 request reads "1 solicitud pendiente".
    estado.participants.isEmpty() -> "Nadie ha entrado todavía"
    estado.participants.size == 1 -> "1 músico"
    else -> "${estado.participants.size} músicos"
}

/** El detalle de la sesión: cuántos de los músicos están listos para tocar. */
private fun detalleDeLaSesion(estado: SessionUiState): String {
    // The ready count comes from the state, not from counting participants here, so it is reported
    // as given. Example: 2 of 5 ready gives "2 de 5 listos para tocar".
    val total = estado.participants.size
    // With no participants, an explanation replaces the "0 de 0" count.
    if (total == 0) {
        return "Todavía no ha entrado nadie. Los demás encontrarán esta sesión buscando en la red."
    }
    return "${estado.readyCount} de $total listos para tocar"
}

// === Los controles que ve cada uno, tal como se llaman en la hoja ===

/** Las opciones de la hoja de la sesión: las del director o la del músico. */
private fun opcionesDeLaSesion(
    director: Boolean,
    alPedir: (Peticion) -> Unit,
): List<OpcionDeHoja> = if (director) {
    // The same list backs the options sheet in the live surface and the text buttons in
    // `SesionMontada`, so both places show the same three actions in the same order.
    listOf(
        OpcionDeHoja(
            texto = "Anunciar el estado",
            glifo = Glifo.SIGUIENTE,
            accion = { alPedir(Peticion.ANUNCIAR) },
            detalle = "Los músicos reciben en qué punto va la sesión",
        ),
        OpcionDeHoja(
            texto = "Cortar los enlaces",
            glifo = Glifo.RED,
            accion = { alPedir(Peticion.CORTAR) },
            destructiva = true,
            detalle = "La música sigue sonando en todos los aparatos",
        ),
        OpcionDeHoja(
            texto = "Terminar la sesión",
            glifo = Glifo.ALTO,
            accion = { alPedir(Peticion.TERMINAR) },
            destructiva = true,
            detalle = "Se avisa a todos los músicos",
        ),
    )
} else {
    // A musician gets only the leave option, which still goes through the confirmation dialog.
    listOf(
        OpcionDeHoja(
            texto = "Salir de la sesión",
            glifo = Glifo.ATRAS,
            accion = { alPedir(Peticion.SALIR) },
            detalle = "Dejas de recibir las órdenes del director",
        ),
    )
}

/**
 * Lays out the setup column: a header bar, then at most one error surface, an optional help block
 * and one role-dependent body chosen by the `when` below. The body scrolls and takes the keyboard
 * padding, so its text fields stay visible while typing.
 */
@Composable
private fun PreparacionDeSesion(
    state: SessionUiState,
    model: SessionViewModel,
    onVolver: () -> Unit,
    onElegirSesion: (DiscoveredSession) -> Unit,
    nombreDeEsteAparato: String?,
    ayuda: String?,
    onAyudaEntendido: () -> Unit,
    onAyudaNoVolver: () -> Unit,
    onPeticionRepertorio: (Peticion) -> Unit,
    modifier: Modifier,
) {
    val tinta = LocalTinta.current
    Column(modifier = modifier.fillMaxSize()) {
        BarraDeSesion(
            state = state,
            onVolver = {
                // Con un papel elegido y sin sesión todavía, volver regresa a elegir papel.
                if (state.status == null && state.role != SessionRoleChoice.NONE) {
                    // Resetting the role sends the user back to the role picker instead of leaving
                    // the screen; once a session status exists, back goes to `onVolver` instead.
                    model.resetRole()
                } else {
                    onVolver()
                }
            },
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.margen),
            verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
        ) {
            val error = state.error
            // Cuando el repertorio no cabe se explica en un diálogo y no como tarjeta.
            // Solo se muestra UNA vez por error aunque siga activo; las demás
            // clasificaciones siguen siendo una tarjeta persistente.
            val esDePartitura = error != null &&
                classify(error) == SessionProblem.RepertoireTooLarge
            // Keyed on the error value, so a different error starts unshown again, while the same
            // error staying active does not reopen the dialog after it is dismissed.
            var mostrado by remember(error) { mutableStateOf(false) }
            // After the dialog is dismissed, a repertoire-too-large error shows nothing at all,
            // because the `else` branch below excludes that classification.
            if (esDePartitura && !mostrado && error != null) {
                val req = explain(error)
                val tinta = LocalTinta.current
                // Dismissing by tapping outside and pressing "Entendido" both mark the error as
                // shown; neither clears the error in the view model.
                Dialog(onDismissRequest = { mostrado = true }) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Medidas.radioTarjeta))
                            .background(tinta.superficie)
                            .padding(Medidas.aireGrande),
                        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
                    ) {
                        Text(
                            text = req.situation,
                            color = tinta.textoPrincipal,
                            style = Tipografia.titulo,
                        )
                        Text(
                            text = req.consequence,
                            color = tinta.textoSecundario,
                            style = Tipografia.cuerpo,
                        )
                        Boton(
                            texto = "Entendido",
                            onClick = { mostrado = true },
                            jerarquia = JerarquiaDeBoton.PRINCIPAL,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            } else if (error != null && !esDePartitura) {
                // Any other classification is shown as an error card for as long as `state.error`
                // stays set.
                Aviso(texto = explain(error).text, esError = true)
            }

            ayuda?.let {
                BloqueDeAyuda(texto = it, onEntendido = onAyudaEntendido, onNoVolver = onAyudaNoVolver)
            }

            // Un participante cuya sesión aún no arrancó sigue en la preparación
            // aunque ya tenga estado de sesión.
            val participandoEnEspera = state.role == SessionRoleChoice.PARTICIPANT &&
                (state.status == null || state.status?.lifecycle == SessionLifecycle.CREATED)
            // Example: a participant whose status is CREATED is still waiting, so `enSesion` is
            // false and the search list stays; once the lifecycle moves on, the found-session view
            // replaces it.
            val enSesion = state.status != null && !participandoEnEspera

            // Order matters: `enSesion` is tested before the role, so a non-director with a status
            // outside the waiting case shows the found session even with no role chosen.
            when {
                enSesion && state.role == SessionRoleChoice.DIRECTOR ->
                    SesionMontada(
                        state = state,
                        nombre = nombreDeEsteAparato,
                        onPeticion = onPeticionRepertorio,
                        onAprobar = model::approve,
                        onRechazar = model::reject,
                        onRevocar = model::revoke,
                        onRegenerar = model::regeneratePassword,
                    )
                // Reached for any non-director in session; the mounted view with its controls is
                // only for the director branch above.
                enSesion -> SesionEncontrada(estado = state, nombreDeEsteAparato = nombreDeEsteAparato)
                // Only reached when there is no active status, so choosing a role comes before any
                // session setup.
                state.role == SessionRoleChoice.NONE ->
                    ElegirPapel(onElegir = model::selectRole)
                state.role == SessionRoleChoice.DIRECTOR ->
                    PrepararDireccion(
                        state = state,
                        model = model,
                        avisoUnirse = nombreDeEsteAparato,
                    )
                else ->
                    PrepararMusico(
                        state = state,
                        model = model,
                        nombreDeEsteAparato = nombreDeEsteAparato,
                        onElegirSesion = onElegirSesion,
                    )
            }

            Aire(Medidas.aireSeccion)
        }
    }
}

/**
 * La sesión ya montada, vista por quien dirige mientras su motor no está en pantalla: el enlace,
 * la invitación, las solicitudes, los músicos y las acciones de la sesión.
 */
@Composable
private fun SesionMontada(
    state: SessionUiState,
    nombre: String?,
    onPeticion: (Peticion) -> Unit,
    onAprobar: (String) -> Unit,
    onRechazar: (String) -> Unit,
    onRevocar: (String) -> Unit,
    onRegenerar: () -> Unit,
) {
    // Shows the director's session summary inside the setup column and reuses the helpers of the
    // live surface, so texts and counts match the musicians panel.
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio)) {
        Text(
            state.effectiveSessionName,
            style = Tipografia.seccion,
            color = tinta.textoPrincipal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // When the device name is known it replaces the link phrase, but the dot colour still
        // follows the connection state.
        Pastilla(
            nombre?.let { "Diriges como $it" } ?: fraseDeEnlace(state.connection, director = true),
            color = colorDeEnlace(state.connection, tinta),
            conPunto = true,
        )
        Text(detalleDeLaSesion(state), style = Tipografia.secundario, color = tinta.textoSecundario, maxLines = 2)
        // The invitation block only appears while a password exists; a blank password hides it.
        if (state.sessionPassword.isNotBlank()) {
            BloqueDeInvitacion(state.sessionPassword, state.sessionSecondsLeft, onRegenerar)
        }
        // Requests come before members, and each row acts directly by fingerprint with no
        // confirmation.
        state.pending.forEach { join ->
            FilaDePendiente(join, { onAprobar(join.fingerprint) }, { onRechazar(join.fingerprint) })
        }
        // Revocation passes the raw device id value, not the fingerprint used for pending
        // requests.
        state.participants.forEach { miembro ->
            FilaDeParticipante(miembro, state.repertoireHash, { onRevocar(miembro.deviceId.value) })
        }
        // Each option here still only stores a request through `onPeticion`, so the destructive
        // ones also pass through the confirmation dialog.
        opcionesDeLaSesion(director = true, alPedir = onPeticion).forEach { opcion ->
            BotonDeTexto(opcion.texto, opcion.accion, color = tinta.textoSecundario, glifo = opcion.glifo)
        }
    }
}

/**
 * Draws the header of the setup flow: a back button and a title with a one-line subtitle of the
 * current step.
 */
@Composable
private fun BarraDeSesion(
    state: SessionUiState,
    onVolver: () -> Unit,
) {
    val tinta = LocalTinta.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Medidas.margen,
                end = Medidas.margen,
                top = Medidas.airePequeno,
                bottom = Medidas.airePequeno,
            ),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Botón de volver: se anuncia como un único botón "Volver" en lugar del icono que contiene.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .clickable(onClick = onVolver)
                .clearAndSetSemantics {
                    // `clearAndSetSemantics` drops the icon's own semantics, so a screen reader
                    // hears one button named "Volver".
                    contentDescription = "Volver"
                    role = Role.Button
                }
                .padding(Medidas.airePequeno),
        ) {
            Icono(
                Glifo.ATRAS,
                tinta.textoPrincipal,
                Medidas.icono,
            )
        }

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Sesión en red",
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 1,
            )
            Text(
                text = pasoDeLaSesion(state),
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Subtitle for the header: the first three branches cover the steps before any session status
 * exists; after that it shows the connection phrase for the current role.
 */
private fun pasoDeLaSesion(estado: SessionUiState): String = when {
    estado.role == SessionRoleChoice.NONE -> "Elige qué vas a hacer"

    // A director with no status yet is still preparing, while a participant with no status is
    // still searching.
    estado.role == SessionRoleChoice.DIRECTOR && estado.status == null -> "Preparando la sesión"

    estado.role == SessionRoleChoice.PARTICIPANT && estado.status == null -> "Buscar una sesión"

    else -> fraseDeEnlace(estado.connection, director = estado.role == SessionRoleChoice.DIRECTOR)
}

/** La superficie de entrada: a qué papel te toca. */
@Composable
private fun ElegirPapel(onElegir: (SessionRoleChoice) -> Unit) {
    // The title uses the default entry animation and the two cards below pass delays 1 and 2, so
    // the options appear one after the other.
    Column(Modifier.entrada(), verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio)) {
        Text(
            text = "¿Qué vas a hacer?",
            style = Tipografia.pantalla,
            color = LocalTinta.current.textoPrincipal,
        )
        // The director card's text states that this device also plays.
        OpcionDePapel(
            Glifo.RED_GRUPO,
            "Dirigir",
            "Eliges el concierto, lo repartes y marcas el tempo. " +
                "Tu aparato también toca.",
            { onElegir(SessionRoleChoice.DIRECTOR) },
            1,
        )
        // Each card reports its role through `onElegir`; the setup flow then switches its body to
        // the matching preparation.
        OpcionDePapel(
            Glifo.RED,
            "Tocar",
            "Entras en la sesión de otro y tocas tu parte. Las órdenes son suyas.",
            { onElegir(SessionRoleChoice.PARTICIPANT) },
            2,
        )
    }
}

// Draws one paper option card, with its icon, title and detail text.
@Composable
private fun OpcionDePapel(
    glifo: Glifo,
    titulo: String,
    detalle: String,
    onClick: () -> Unit,
    retardo: Int,
) {
    // One tappable card with an icon, a title, a detail and a trailing chevron; the card's
    // description joins title and detail, so a screen reader announces both at once.
    val tinta = LocalTinta.current
    // `retardo` feeds `Movimiento.retardoDe`, so a larger index enters later.
    Tarjeta(
        onClick = onClick,
        modifier = Modifier.entrada(Movimiento.retardoDe(retardo)),
        descripcion = "$titulo. $detalle",
        relleno = PaddingValues(Medidas.aireGrande),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Medidas.radioPequeno))
                    .background(tinta.acentoSuave)
                    .padding(Medidas.aire),
            ) {
                Icono(glifo = glifo, color = tinta.acento, tamano = Medidas.icono)
            }
            Column(
                verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
                modifier = Modifier.weight(1f),
            ) {
                Text(text = titulo, style = Tipografia.seccion, color = tinta.textoPrincipal, maxLines = 1)
                Text(text = detalle, style = Tipografia.cuerpo, color = tinta.textoSecundario, maxLines = 3)
            }
            Icono(
                glifo = Glifo.CHEVRON_DERECHA,
                color = tinta.textoSecundario,
                tamano = Medidas.iconoPequeno,
            )
        }
    }
}

// Lays out the event-assignment section: the event list, the session name and
// password fields, and the create button or busy state.
@Composable
private fun PrepararDireccion(
    state: SessionUiState,
    model: SessionViewModel,
    avisoUnirse: String?,
) {
    // The director's setup: with no events it shows only an empty state; otherwise it shows the
    // event list, the name and password fields, and either the create button or a busy card.
    val tinta = LocalTinta.current
    Column(
        modifier = Modifier.entrada(),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
    ) {
        // The header adds the device name after a middle dot only when one is known.
        Text(
            avisoUnirse?.let { "Diriges tú · $it" } ?: "Diriges tú",
            color = tinta.textoSecundario,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Tipografia.mini,
        )
        // Without events nothing else is drawn, neither fields nor button.
        if (state.events.isEmpty()) {
            Estado(
                "No tienes ningún concierto que repartir",
                "Una sesión se monta sobre un concierto. Crea uno en tu repertorio y vuelve aquí.",
                glifo = Glifo.CONCIERTO,
            )
        } else {
            Text(
                "¿Qué concierto repartes?",
                color = tinta.textoPrincipal,
                style = Tipografia.seccion,
            )
            // Each row is marked chosen when its id equals `selectedEventId`, so at most one row
            // is highlighted; the index staggers the entry animation.
            state.events.forEachIndexed { i, c ->
                FilaDeConcierto(
                    c.title,
                    if (c.itemCount == 1) "1 tema" else "${c.itemCount} temas",
                    c.id == state.selectedEventId,
                    { model.selectEvent(c.id) },
                    i,
                )
            }

            Aire(Medidas.aireMini)
            // The placeholder shows the chosen event's title when it has one, hinting at a name,
            // but an empty field stays empty; `motivoParaNoCrear` treats a blank name as missing.
            Campo(
                valor = state.sessionName,
                onValor = model::setSessionName,
                etiqueta = "Nombre de la sesión",
                ayuda = "Así la verán los músicos en su lista.",
                maxCaracteres = 36,
                marcador = state.eventTitle.ifBlank { "Sesión del jueves" },
            )
            Aire(Medidas.airePequeno)
            // The field's length cap is 32 characters, while its help text asks for at least 8;
            // the minimum is not checked in this composable.
            Campo(
                valor = state.sessionPasswordInput,
                onValor = model::setSessionPasswordInput,
                etiqueta = "Contraseña de la sesión",
                ayuda = "Mínimo 8 caracteres. Con ella podrán pedir entrar; tú sigues aprobando a cada músico.",
                maxCaracteres = 32,
                marcador = "ensayo2026",
            )

            Aire(Medidas.airePequeno)
            // While busy, the busy card replaces both the button and the reason text, so the
            // button cannot be pressed twice.
            if (state.isBusy) {
                CargandoSesion("Repartiendo el repertorio…")
            } else {
                // Enablement comes from `canCreate` in the state, not from the checks in
                // `motivoParaNoCrear`.
                Boton(
                    texto = "Crear la sesión",
                    onClick = model::createSession,
                    glifo = Glifo.RED_GRUPO,
                    activo = state.canCreate,
                    modifier = Modifier.fillMaxWidth(),
                    descripcion = "Crear la sesión y esperar a los músicos",
                )
                // The reason under the button appears only for a missing event or a blank name; in
                // any other case no reason is shown.
                val motivo = motivoParaNoCrear(state)
                if (motivo != null) Text(
                    motivo,
                    color = tinta.textoSecundario,
                    maxLines = 2,
                    style = Tipografia.secundario,
                )
            }
        }
    }
}

/**
 * The musician's setup: a header, then either the found-session view or the list of announced
 * sessions, with two different empty states.
 */
@Composable
private fun PrepararMusico(
    state: SessionUiState,
    model: SessionViewModel,
    nombreDeEsteAparato: String?,
    onElegirSesion: (DiscoveredSession) -> Unit,
) {
    val tinta = LocalTinta.current
    Column(
        modifier = Modifier.entrada(),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
    ) {
        // Cabecera: qué hace esta pantalla y, si se conoce, el nombre de este aparato.
        Text(
            text = "Tocas tu parte" +
                (nombreDeEsteAparato?.let { " · $it" } ?: ""),
            style = Tipografia.mini,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Con una sesión ya en marcha se muestra la sesión encontrada.
        val status = state.status
        // A status whose lifecycle is past CREATED counts as already joined, so the list is no
        // longer shown.
        val sesionElegida = status != null &&
                status.lifecycle != SessionLifecycle.CREATED
        // `return@Column` leaves only the column's content lambda, skipping the list below but not
        // the rest of the screen.
        if (sesionElegida) {
            SesionEncontrada(state, nombreDeEsteAparato)
            return@Column
        }

        // La sesión del director se elige de la lista de sesiones anunciadas.
        Text(
            text = "¿En qué sesión tocas?",
            style = Tipografia.seccion,
            color = tinta.textoPrincipal,
        )

        // A `LOST` discovery phase gets its own empty state, so a session that stopped announcing
        // reads differently from one never seen; both offer the same search action.
        if (state.discovered.isEmpty()) {
            // Dos vacíos: nunca ha aparecido ninguna sesión, o
            // una estaba aquí y ha dejado de anunciarse.
            if (status?.discovery == DiscoveryPhase.LOST) {
                Estado(
                    glifo = Glifo.RED,
                    titulo = "La sesión ha dejado de anunciarse",
                    detalle = "Estaba en la lista y ya no se oye. Se sigue buscando sola: en cuanto el director vuelva a anunciarse, aparecerá aquí otra vez.",
                    accion = "Buscar sesiones",
                    onAccion = model::startSearching,
                )
            } else {
                Estado(
                    glifo = Glifo.RED,
                    titulo = "Todavía no se oye ninguna sesión",
                    detalle = "En cuanto el director la cree, aparecerá aquí sola. Los dos aparatos tienen que estar en la misma red.",
                    accion = "Buscar sesiones",
                    onAccion = model::startSearching,
                )
            }
        } else {
            Text(
                text = "Sesiones en la red",
                style = Tipografia.overline,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
            // Each row's callback is remembered per callback and session, so the same lambda
            // instance is reused while the discovered item is unchanged.
            state.discovered.forEachIndexed { index, found ->
                val alElegir = remember(onElegirSesion, found) { { onElegirSesion(found) } }
                FilaDeSesion(found, alElegir, index)
            }
        }
    }
}

/**
 * Shows the musician's view of a joined session: a headline, the link state with the director's
 * name, three entry steps and any warnings. It draws nothing while there is no status.
 */
@Composable
private fun SesionEncontrada(
    estado: SessionUiState,
    nombreDeEsteAparato: String?,
) {
    val tinta = LocalTinta.current
    // Returning early here leaves the composable empty, so callers need not check for a status
    // first.
    val status = estado.status ?: return
    val ready = status.isReady

    Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio)) {
        Text(
            titularDelMusico(estado),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = Tipografia.seccion,
            color = tinta.textoPrincipal
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Pastilla(
                fraseDeEnlace(estado.connection, director = false),
                color = colorDeEnlace(estado.connection, tinta),
                conPunto = true
            )
            nombreLegibleDeSesion(status.joinedDirector)?.let { nombreDirector ->
                Text(
                    text = "Dirige $nombreDirector",
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }

        // The encryption line is shown only when `secure` is true; otherwise nothing replaces it.
        if (estado.secure) {
            Text(
                text = "Canal cifrado \u00b7 el aparato del director est\u00e1 verificado",
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 2
            )
        }

        // The approval note is drawn before the steps, and while it shows, step 1 reads "Esperando
        // al director".
        if (estado.isPendingApproval) {
            Aviso(
                texto = "El director tiene tu solicitud. En cuanto la acepte, el repertorio llega solo; no hay que hacer nada."
            )
        }

        // Los tres pasos de entrada; cada uno se marca cuando ya ocurrió.
        PasoDeEntrada(
            n = 1,
            texto = if (estado.isPendingApproval) "Esperando al director" else "Conectado al director",
            hecho = status.lifecycle != SessionLifecycle.JOINING
                && status.lifecycle != SessionLifecycle.CREATED
        )
        // Step 2 follows `isReady` only, so it can be checked while step 1 still shows as pending.
        PasoDeEntrada(
            n = 2,
            texto = if (ready) "Repertorio comprobado" else "Recibiendo el repertorio",
            hecho = ready
        )
        // Step 3 is done exactly when a live state exists, the same condition that makes the
        // screen switch to the live surface once a role is chosen.
        PasoDeEntrada(
            n = 3,
            texto = "Listo para tocar",
            hecho = estado.live != null
        )

        // The relearning note is independent of the steps and can show at the same time as
        // "Recibiendo el repertorio".
        if (estado.isRelearning) {
            Aviso(
                texto = "Tu repertorio no es el del director: se está recibiendo el suyo. " +
                    "No hay que hacer nada, entra solo."
            )
        }

        // This case covers a repertoire that was checked but produced no live state, which
        // otherwise would leave step 3 pending with no explanation.
        if (estado.live == null && ready) {
            Aviso(
                texto = "El repertorio está comprobado, pero este aparato no puede ejecutarlo."
            )
        }

        Text(
            text = "Qui\u00e9nes est\u00e1n en la sesi\u00f3n lo ve quien dirige.",
            style = Tipografia.mini,
            color = tinta.textoSecundario,
            maxLines = 1
        )

        if (nombreDeEsteAparato != null) {
            Text(
                text = "Tocas como $nombreDeEsteAparato",
                color = tinta.textoSecundario,
                maxLines = 1,
                style = Tipografia.mini
            )
        }
    }
}

// Draws a single entry step as a row: a numbered badge followed by the step's
// text, with the colors set by whether the step is done.
@Composable
private fun PasoDeEntrada(n: Int, texto: String, hecho: Boolean) {
    // One line of the entry checklist; being done changes the badge and text colours, and the
    // semantics say it in words, so the state does not depend on colour alone.
    val tinta = LocalTinta.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        modifier = Modifier.clearAndSetSemantics {
            // Example: a done step with text "Repertorio comprobado" is read as "Repertorio
            // comprobado: hecho".
            contentDescription = "$texto: ${if (hecho) "hecho" else "pendiente"}"
        },
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(if (hecho) tinta.acentoSuave else tinta.superficieAlta)
                .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
        ) {
            Text(
                text = n.toString(),
                style = Tipografia.cifra,
                color = if (hecho) tinta.acento else tinta.textoSecundario,
                maxLines = 1,
            )
        }
        Text(
            text = texto,
            style = Tipografia.cuerpo,
            color = if (hecho) tinta.textoPrincipal else tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// One row of the concert list: title and detail texts, plus a badge when the row is chosen.
@Composable
private fun FilaDeConcierto(
    titulo: String,
    detalle: String,
    elegido: Boolean,
    onClick: () -> Unit,
    indice: Int,
) {
    // One selectable event row; the chosen row gets a highlighted background and an "Elegido"
    // pill.
    val tinta = LocalTinta.current
    val fondo = if (elegido) tinta.superficieDestacada else tinta.superficie
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .entradaEnLista(indice)
            .heightIn(min = Medidas.objetivo)
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(fondo)
            .clickable(onClick = onClick)
            // The whole row is announced as a single button.
            .clearAndSetSemantics {
                // Example: title "Gala", detail "3 temas", chosen, reads "Concierto Gala, 3 temas,
                // elegido"; the semantics are cleared first, so the inner texts are not read a
                // second time.
                contentDescription = buildString {
                    append("Concierto ")
                    append(titulo).append(", ").append(detalle)
                    if (elegido) {
                        append(", elegido")
                    }
                }
                role = Role.Button
            }
            .padding(Medidas.aireMedio),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
    ) {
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
            )
        }
        if (elegido) {
            Pastilla(
                texto = "Elegido",
                color = tinta.acento,
            )
        }
    }
}

/** Una sesión ofrecida por otro ordenador: útil solo para quien VA a entrar,
 *  que necesita su nombre y poco más. */
@Composable
internal fun FilaDeSesion(
    session: DiscoveredSession,
    onEntrar: () -> Unit,
    indice: Int,
) {
    // A row for one discovered session; only the "Entrar" button is clickable, not the row itself.
    val tinta = LocalTinta.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .entradaEnLista(indice)
            .heightIn(min = Medidas.objetivo)
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(Medidas.aireMedio),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Para una sesión no hay fotografía: un glifo acentuado.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioPequeno))
                .background(tinta.acentoSuave)
                .padding(Medidas.airePequeno),
            contentAlignment = Alignment.TopStart,
        ) {
            Icono(
                glifo = Glifo.RED,
                color = tinta.acento,
                tamano = Medidas.iconoPequeno,
            )
        }
        // The label is shown as is, with no fallback here; the password prompt instead falls back
        // to the service name when the label is blank.
        Text(
            text = session.label,
            modifier = Modifier.weight(1f),
            color = tinta.textoPrincipal,
            style = Tipografia.titulo,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button's description adds the session label, so each "Entrar" in a list of several
        // sessions is told apart by a screen reader.
        Boton(
            texto = "Entrar",
            onClick = onEntrar,
            // Para el lector de pantalla la etiqueta corta sobra: dice qué sesión.
            descripcion = "Entrar en la sesión ${session.label}",
        )
    }
}


/**
 * El bloque de la invitación que se enseña al anfitrión: la contraseña,
 * su validez restante y el botón para generar otra.
 */
@Composable
internal fun BloqueDeInvitacion(
    password: String,
    segundos: Int,
    onRotar: () -> Unit,
) {
    // Shows the invitation password in plain text, its remaining validity and a button to rotate
    // it, followed by a divider.
    val tinta = LocalTinta.current

    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        Text(
            text = "Contraseña de la sesión",
            color = tinta.textoSecundario,
            style = Tipografia.overline,
            maxLines = 1,
        )
        // Below the password, the countdown uses integer division. Example: 5430 seconds gives
        // 5430 / 3600 = 1 hour and (5430 % 3600) / 60 = 30 minutes, so "1 h 30 min"; anywhere from
        // 1 to 59 seconds still reads "0 h 0 min", and zero or less shows the expired text.
        Text(
            text = password,
            color = tinta.textoPrincipal,
            style = Tipografia.cuerpo,
        )
        // Cuenta atrás, en texto y no en color.
        Text(
            text = if (segundos > 0) {
                "Válida durante ${segundos / 3600} h ${(segundos % 3600) / 60} min. " +
                        "Con ella se puede PEDIR entrar; quien entra eres tú quien lo acepta."
            } else {
                "La contraseña ha caducado. Genera una nueva para que pueda entrar otro músico."
            },
            color = tinta.textoSecundario,
            style = Tipografia.mini,
            maxLines = 3,
        )
        // Rotation is not confirmed here; the tap goes straight to the callback.
        BotonDeTexto(
            texto = "Generar una contraseña nueva",
            onClick = onRotar,
            color = tinta.textoSecundario,
        )
        Filo()
    }
}

// Asks for the session password inside a dialog, with its field and its two buttons.
@Composable
private fun PedirContrasena(
    state: SessionUiState,
    nombreDeLaSesion: String,
    onCambiar: (String) -> Unit,
    onEntrar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // The prompt to join a session by password: the typed text is read from and written to the
    // view model, and closing the dialog by any route counts as a cancel.
    val tinta = LocalTinta.current
    // With `usePlatformDefaultWidth` off, the dialog fills the width and sets its own margins
    // through the horizontal padding below.
    Dialog(onDismissRequest = onCancelar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Medidas.margen)
                .imePadding()
                .clip(RoundedCornerShape(Medidas.radioHoja))
                .background(tinta.superficie)
                .padding(Medidas.aireGrande),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        ) {
            Text("Contraseña de la sesión", style = Tipografia.titulo, color = tinta.textoPrincipal, maxLines = 2)
            Text(
                "«$nombreDeLaSesion»",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The field is capped at 32 characters, the same cap as the director's password field.
            Campo(
                valor = state.sessionPasswordInput,
                onValor = onCambiar,
                etiqueta = "Contraseña",
                ayuda = "Te la da quien dirige. Después tendrá que aceptarte.",
                maxCaracteres = 32,
                marcador = "La que te haya dicho el director",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.Top,
            ) {
                Boton("Cancelar", onCancelar, Modifier.weight(1f), JerarquiaDeBoton.SECUNDARIA)
                // Enter is enabled as soon as the input is not blank; no length check happens
                // here.
                Boton(
                    "Entrar en la sesión",
                    onEntrar,
                    Modifier.weight(1f),
                    activo = state.sessionPasswordInput.isNotBlank(),
                )
            }
        }
    }
}

// Bottom sheet for an incoming admission request, with the requester's name and fingerprint
// and the accept, reject and "not now" actions.
@Composable
private fun SolicitudDeEntrada(
    join: AdmissionLedger.PendingJoin,
    onAceptar: () -> Unit,
    onRechazar: () -> Unit,
    onAhoraNo: () -> Unit,
) {
    // La solicitud es una decisión real: mientras espera, el cuerpo queda protegido. Tocar afuera
    // equivale a "Ahora no".
    AvisoDeModalAbierto()
    // A full-screen overlay with a bottom sheet for one admission request, rather than a platform
    // dialog.
    val tinta = LocalTinta.current
    val hoja = RoundedCornerShape(topStart = Medidas.radioHoja, topEnd = Medidas.radioHoja)
    // The dimmed backdrop covers the whole screen, and tapping it calls `onAhoraNo`, so an outside
    // tap hides the request without deciding on it.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(tinta.fondo.copy(alpha = 0.6f))
                .clickable(onClick = onAhoraNo)
                .semantics { contentDescription = "Solicitud de entrada" },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // A disabled `clickable` still consumes the press, which keeps taps on the sheet from
        // reaching the backdrop and hiding the request by accident.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .superficieDeHoja(hoja)
                    // Se traga los toques para que no lleguen al blindaje de afuera.
                    .clickable(enabled = false) {}
                    .padding(horizontal = Medidas.aireGrande, vertical = Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the name and the short fingerprint identify the requester; accepting acts on
            // the full fingerprint kept in `join`.
            ManijaDeHoja()
            Text(
                text = "Alguien quiere entrar",
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 2,
            )
            // Display names can repeat or be long, so the text is cut at two lines with an
            // ellipsis and the fingerprint line below tells devices apart.
            Text(
                text = join.displayName,
                style = Tipografia.seccion,
                color = tinta.textoPrincipal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Muestra la huella corta del dispositivo, no solo el nombre.
            Text(
                text = "Dispositivo ${join.shortFingerprint}",
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 2,
            )
            Text(
                text = "Hasta que lo aceptes no recibe el repertorio ni puede enviar órdenes.",
                style = Tipografia.cuerpo,
                color = tinta.textoSecundario,
                maxLines = 3,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.Top,
            ) {
                // Reject and accept share the row equally; accept is the primary button by default
                // hierarchy.
                Boton(
                    texto = "Rechazar",
                    onClick = onRechazar,
                    modifier = Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                )
                Boton(
                    texto = "Aceptar",
                    onClick = onAceptar,
                    modifier = Modifier.weight(1f),
                )
            }
            BotonDeTexto(
                texto = "Ahora no",
                onClick = onAhoraNo,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Panel de los músicos: la invitación, las solicitudes pendientes y quién más está. */
@Composable
private fun PanelDeMusicos(
    estado: SessionUiState,
    onRevocar: (String) -> Unit,
    onAprobar: (String) -> Unit,
    onRechazar: (String) -> Unit,
    onRotarInvitacion: () -> Unit,
    onCerrar: () -> Unit,
    onPeticion: (Peticion) -> Unit,
) {
    // The director's musicians sheet: the invitation, pending requests and the member list; its
    // announce action stores a request instead of announcing at once.
    val tinta = LocalTinta.current
    // The sheet's detail is the same ready count used in the session sheet and in the mounted
    // summary.
    PanelDeHoja(
        titulo = "Músicos",
        onCerrar = onCerrar,
        detalle = detalleDeLaSesion(estado),
        accion = {
            if (estado.participants.isNotEmpty()) {
                // Announcing is offered only when at least one participant exists.
                BotonDeTexto(
                    texto = "Anunciar el estado",
                    onClick = remember(onPeticion) { { onPeticion(Peticion.ANUNCIAR) } },
                    color = tinta.textoSecundario,
                )
            }
        },
    ) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        horizontalAlignment = Alignment.Start,
    ) {
        // As in `SesionMontada`, the invitation block is skipped while the password is blank.
        if (estado.sessionPassword.isNotBlank()) {
            BloqueDeInvitacion(
                password = estado.sessionPassword,
                segundos = estado.sessionSecondsLeft,
                onRotar = onRotarInvitacion,
            )
        }

        // Solicitudes de entrada a la espera de aprobación.
        if (estado.pending.isNotEmpty()) {
            Text("Solicitudes pendientes", color = tinta.textoSecundario, maxLines = 1, style = Tipografia.overline)
            // Callbacks are remembered per request so each row keeps the same lambda instances
            // across recompositions while its item is unchanged.
            estado.pending.forEach { join ->
                FilaDePendiente(
                    join = join,
                    onAceptar = remember(onAprobar, join) { { onAprobar(join.fingerprint) } },
                    onRechazar = remember(onRechazar, join) { { onRechazar(join.fingerprint) } },
                )
            }
        }

        // The header counts only members; pending requests are listed above it and are not part of
        // this count.
        val participants = estado.participants
        val encabezado = when {
            participants.isEmpty() -> "Nadie ha entrado todavía"
            participants.size == 1 -> "1 músico"
            else -> "${participants.size} músicos"
        }
        Text(encabezado, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.overline)

        if (participants.isEmpty()) {
            Text(
                text = "Los demás aparatos encontrarán esta sesión buscando en la red local, pero " +
                    "necesitan la contraseña y tu aprobación.",
                color = tinta.textoSecundario,
                maxLines = 3,
                style = Tipografia.cuerpo,
            )
        } else {
            // Each member row gets a remembered revoke callback keyed on the member, passing its
            // device id value.
            participants.forEach { miembro ->
                FilaDeParticipante(
                    participant = miembro,
                    repertoryHash = estado.repertoireHash,
                    onRevocar = remember(onRevocar, miembro) { { onRevocar(miembro.deviceId.value) } },
                )
            }
        }
    }
    }
}

@Composable
private fun FilaDeParticipante(
    participant: SessionParticipant,
    repertoryHash: String,
    onRevocar: (() -> Unit)? = null,
) {
    // One member row: name and ready pill, an optional note and repertoire mismatch line, and an
    // optional revoke button outside the announced summary.
    val tinta = LocalTinta.current
    // The note is turned into a phrase by `statusPhrase`; a blank phrase adds nothing to the text
    // or to the announcement.
    val estado = statusPhrase(participant.note)
    // A mismatch is flagged only when both hashes are known; an empty hash on either side means
    // "unknown", not "different".
    val difiere = participant.verifiedHash.isNotEmpty() &&
        repertoryHash.isNotEmpty() &&
        !participant.matchesRepertoire(repertoryHash)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = Medidas.objetivo),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        // Nombre, estado y nota se anuncian juntos como un solo elemento.
        Column(
            modifier = Modifier.clearAndSetSemantics {
                // Example: a ready member whose phrase is empty and whose hash differs is read as
                // "<name>, listo. Comprobó un repertorio distinto del que repartes".
                contentDescription = buildString {
                    append(participant.displayName)
                    append(if (participant.isReady) ", listo" else ", todavía no está listo")
                    if (estado.isNotBlank()) append(". ").append(estado)
                    if (difiere) append(". Comprobó un repertorio distinto del que repartes")
                }
            },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    participant.displayName,
                    style = Tipografia.titulo,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Dice «Listo» o «Preparando»; el color codifica el estado.
                if (participant.isReady) {
                    Pastilla(
                        texto = "Listo",
                        color = tinta.acento,
                    )
                } else {
                    Pastilla(
                        texto = "Preparando",
                        color = tinta.textoSecundario,
                    )
                }
            }

            // La nota y la diferencia de repertorio, en un solo párrafo.
            if (estado.isNotBlank() || difiere) {
                // The separator is added only when a phrase came first, so a mismatch alone reads
                // just "comprobó otro repertorio".
                Text(
                    buildString {
                        if (estado.isNotBlank()) append(estado)
                        if (difiere) {
                            if (isNotEmpty()) append(" · ")
                            append("comprobó otro repertorio")
                        }
                    },
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Without a revoke callback the button is left out; the default parameter is null.
        if (onRevocar != null) {
            // Fuera del resumen del participante.
            BotonDeTexto(
                texto = "Quitar el acceso",
                onClick = onRevocar,
                color = tinta.textoSecundario,
            )
        }

        Filo()
    }
}

/**
 * Shows the dismissible help hint with two actions: "Entendido" hides it for now and "No volver a
 * mostrar" also records the dismissal, as wired in `PantallaDeSesion`.
 */
@Composable
private fun BloqueDeAyuda(texto: String, onEntendido: () -> Unit, onNoVolver: () -> Unit) {
    val tinta = LocalTinta.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficieDestacada)
            .padding(Medidas.aireMedio),
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        Text(texto, style = Tipografia.cuerpo, color = tinta.textoPrincipal, maxLines = 4)
        Row(horizontalArrangement = Arrangement.spacedBy(Medidas.aire), verticalAlignment = Alignment.CenterVertically) {
            Boton(texto = "Entendido", onClick = onEntendido)
            BotonDeTexto(texto = "No volver a mostrar", onClick = onNoVolver, color = tinta.textoSecundario)
        }
    }
}

/**
 * A static busy card shown in place of the create button while the view model reports work in
 * progress.
 */
@Composable
private fun CargandoSesion(texto: String) {
    val tinta = LocalTinta.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(Medidas.aireMedio),
    ) {
        Text(text = texto, style = Tipografia.cuerpo, color = tinta.textoSecundario, maxLines = 2)
    }
}

/**
 * Maps each request to the text of its confirmation; the last flag marks only CORTAR and TERMINAR
 * as dangerous.
 */
private fun textoDe(peticion: Peticion): TextoDeConfirmacion = when (peticion) {
    Peticion.ANUNCIAR -> TextoDeConfirmacion(
        "¿Anunciar el estado de la sesión?",
        "Los músicos que están listos reciben en qué punto va la sesión. No cambia la música ni el repertorio de nadie.",
        "Anunciar", false,
    )
    // The dialog text states that cutting the links does not stop playback, which is how it
    // differs from `DETENER`.
    Peticion.CORTAR -> TextoDeConfirmacion(
        "¿Cortar los enlaces?",
        "Se cierra la conexión con los músicos sin terminar la sesión. La música sigue sonando en todos los aparatos: el reloj y el repertorio son de cada uno.",
        "Cortar", true,
    )
    Peticion.TERMINAR -> TextoDeConfirmacion(
        "¿Terminar la sesión?",
        "Se avisa a todos los músicos y se cierra la sesión. El repertorio que cada aparato tiene guardado no se toca.",
        "Terminar", true,
    )
    Peticion.DETENER -> TextoDeConfirmacion(
        "¿Detener la música?",
        "Se para la ejecución en todos los aparatos y se pierde la posición. La sesión sigue montada y el repertorio no cambia.",
        "Detener", false,
    )
    Peticion.SALIR -> TextoDeConfirmacion(
        "¿Salir de la sesión?",
        "Se cierra tu enlace con el director y dejas de recibir sus órdenes. Tu repertorio no se toca.",
        "Salir", false,
    )
}

/**
 * The only place where a confirmed request reaches the view model; each request maps to exactly
 * one call, and `DETENER` goes through the generic session command rather than a dedicated method.
 */
private fun ejecutar(peticion: Peticion, viewModel: SessionViewModel) {
    when (peticion) {
        Peticion.ANUNCIAR -> viewModel.announceState()
        Peticion.CORTAR -> viewModel.dropLinks()
        Peticion.TERMINAR -> viewModel.endSession()
        Peticion.DETENER -> viewModel.command(SessionCommand.Stop)
        Peticion.SALIR -> viewModel.leaveSession()
    }
}

// Text and colour helpers for the session state, plus the wrappers that re-invoke
// the screen's composables with their arguments.

private fun titularDelMusico(estado: SessionUiState): String {
    // Pending approval is checked before the status, so it wins even when no status exists yet.
    if (estado.isPendingApproval) return "Esperando la aprobación del director"
    // With no status the headline is empty; `SesionEncontrada` returns before calling this in that
    // case.
    val status = estado.status ?: return ""
    return if (status.lifecycle == SessionLifecycle.ENDED) "La sesión ha terminado"
    else statusPhrase(estado.note, ENTRY_UNKNOWN)
}

/**
 * IDLE and DISCONNECTED read the same text; only the colour from `colorDeEnlace` tells them apart.
 */
private fun fraseDeEnlace(connection: ConnectionState, director: Boolean): String = when (connection) {
    ConnectionState.IDLE -> "Desconectado"
    // The role only matters while discovering: a director is announcing, a musician is searching.
    ConnectionState.DISCOVERING -> if (director) "Anunciando la sesión" else "Buscando"
    ConnectionState.CONNECTED -> "Conectado"
    ConnectionState.DEGRADED -> "Sincronizando"
    ConnectionState.DISCONNECTED -> "Desconectado"
    ConnectionState.RECONNECTING -> "Reconectando"
}

/**
 * Only CONNECTED uses the accent colour, DISCONNECTED the danger text and RECONNECTING the warning
 * colour; the remaining states share the secondary text colour.
 */
private fun colorDeEnlace(connection: ConnectionState, tinta: Tinta): Color = when (connection) {
    ConnectionState.IDLE, ConnectionState.DISCOVERING, ConnectionState.DEGRADED -> tinta.textoSecundario
    ConnectionState.CONNECTED -> tinta.acento
    ConnectionState.DISCONNECTED -> tinta.peligroTexto
    ConnectionState.RECONNECTING -> tinta.aviso
}

/**
 * The checks run in order, so only the first missing item is named. Example: no event and a blank
 * name shows only the event hint.
 */
private fun motivoParaNoCrear(estado: SessionUiState): String? = when {
    estado.isBusy -> null
    estado.selectedEventId == null -> "Elige un concierto de la lista."
    estado.sessionName.isBlank() -> "Ponle un nombre a la sesión."
    else -> null
}

// Strips the service prefix and separators from a discovered service name; null when nothing is left.
private fun nombreLegibleDeSesion(serviceName: String): String? =
    serviceName.removePrefix("SelvaDex Session")
        .trim(' ', '·')
        .takeUnless { it.isBlank() }

/**
 * Returns the current value of a read-only state holder, the same value the screen's `state`
 * delegate yields.
 */
private fun pantallaDeSesionLambda1(state: State<SessionUiState>): SessionUiState {
    return state.value
}

/**
 * Stores a request in its holder, which is what opens the confirmation dialog for the screen's own
 * state.
 */
private fun pantallaDeSesionLambda8(state: MutableState<Peticion?>, peticion: Peticion): Unit {
    state.value = peticion
    return Unit
}

/**
 * Replaces the hidden fingerprints with the given set in one write.
 */
private fun pantallaDeSesionLambda14(state: MutableState<Set<String>>, set: Set<String>): Unit {
    state.value = set
    return Unit
}

/**
 * Stores a chosen session, which opens the password prompt when applied to the screen's holder.
 */
private fun pantallaDeSesionLambda18(state: MutableState<DiscoveredSession?>, session: DiscoveredSession): Unit {
    state.value = session
    return Unit
}

/**
 * Calls `BarraDeSesion` with the same state and back action.
 */
@Composable
private fun barraDeSesionLambda1(state: SessionUiState, function: () -> Unit) {
    BarraDeSesion(state, function)
}

/**
 * Passes the text and both callbacks to `BloqueDeAyuda` in its parameter order.
 */
@Composable
private fun bloqueDeAyudaLambda1(s: String, function: () -> Unit, function1: () -> Unit) {
    BloqueDeAyuda(s, function, function1)
}

/**
 * Passes the password, the seconds left and the rotate action to `BloqueDeInvitacion`.
 */
@Composable
private fun bloqueDeInvitacionLambda1(s: String, i: Int, function: () -> Unit) {
    BloqueDeInvitacion(s, i, function)
}

@Composable
private fun cargandoSesionLambda1(s: String) {
    CargandoSesion(s)
}

/**
 * Calls the role picker with the given callback.
 */
@Composable
private fun elegirPapelLambda1(function: (SessionRoleChoice) -> Unit) {
    ElegirPapel(function)
}

/**
 * Forwards the five arguments positionally, so they must keep the order of `FilaDeConcierto`:
 * title, detail, chosen flag, click and index.
 */
@Composable
private fun filaDeConciertoLambda2(s: String, s1: String, z: Boolean, function: () -> Unit, i: Int) {
    FilaDeConcierto(s, s1, z, function, i)
}

/**
 * Always passes a non-null revoke callback, so the row built through this wrapper shows the revoke
 * button.
 */
@Composable
private fun filaDeParticipanteLambda1(participant: SessionParticipant, s: String, function: () -> Unit) {
    FilaDeParticipante(participant, s, function)
}

@Composable
private fun filaDePendienteLambda1(join: AdmissionLedger.PendingJoin, function: () -> Unit, function1: () -> Unit) {
    FilaDePendiente(join, function, function1)
}

@Composable
private fun filaDeSesionLambda1(session: DiscoveredSession, function: () -> Unit, i: Int) {
    FilaDeSesion(session, function, i)
}

@Composable
private fun opcionDePapelLambda1(glifo: Glifo, s: String, s1: String, function: () -> Unit, i: Int) {
    OpcionDePapel(glifo, s, s1, function, i)
}

/**
 * Forwards the three fingerprint callbacks positionally, so their order must stay revoke, approve,
 * reject, as `PanelDeMusicos` declares them.
 */
@Composable
private fun panelDeMusicosLambda2(
    state: SessionUiState,
    function: (String) -> Unit,
    function1: (String) -> Unit,
    function2: (String) -> Unit,
    function3: () -> Unit,
    function4: () -> Unit,
    function5: (Peticion) -> Unit
) {
    PanelDeMusicos(state, function, function1, function2, function3, function4, function5)
}

@Composable
private fun pantallaDeSesionLambda36(
    model: SessionViewModel,
    function: () -> Unit,
    modifier: Modifier,
    z: Boolean,
    set: Set<String>,
    function1: (String) -> Unit,
    s: String
) {
    // Takes a non-null device name, so through this wrapper the screen always has a name to show.
    PantallaDeSesion(model, function, modifier, z, set, function1, s)
}

@Composable
private fun pasoDeEntradaLambda2(i: Int, s: String, z: Boolean) {
    PasoDeEntrada(i, s, z)
}

@Composable
private fun pedirContrasenaLambda1(
    state: SessionUiState,
    s: String,
    function: (String) -> Unit,
    function1: () -> Unit,
    function2: () -> Unit
) {
    PedirContrasena(state, s, function, function1, function2)
}

@Composable
private fun preparacionDeSesionLambda1(
    state: SessionUiState,
    model: SessionViewModel,
    function: () -> Unit,
    function1: (DiscoveredSession) -> Unit,
    s: String,
    s1: String,
    function2: () -> Unit,
    function3: () -> Unit,
    function4: (Peticion) -> Unit,
    modifier: Modifier
) {
    // The two strings map to the device name and the help text in that order; a non-null help text
    // means the help block is shown.
    PreparacionDeSesion(state, model, function, function1, s, s1, function2, function3, function4, modifier)
}

@Composable
private fun prepararDireccionLambda1(state: SessionUiState, model: SessionViewModel, s: String) {
    // The string becomes the director header's device name, so the header always includes it.
    PrepararDireccion(state, model, s)
}

@Composable
private fun prepararMusicoLambda1(
    state: SessionUiState,
    model: SessionViewModel,
    s: String,
    function: (DiscoveredSession) -> Unit
) {
    // The device name is non-null here, so the musician's header always adds it after the dot.
    PrepararMusico(state, model, s, function)
}

@Composable
private fun sesionEncontradaLambda0(state: SessionUiState, s: String) {
    // Calls `SesionEncontrada` with a non-null device name, so its closing "Tocas como" line is
    // shown whenever a status exists.
    SesionEncontrada(state, s)
}

@Composable
private fun sesionEncontradaLambda2(state: SessionUiState, s: String) {
    // Same call as `sesionEncontradaLambda0`.
    SesionEncontrada(state, s)
}

@Composable
private fun sesionMontadaLambda1(
    state: SessionUiState,
    s: String,
    function: (Peticion) -> Unit,
    function1: (String) -> Unit,
    function2: (String) -> Unit,
    function3: (String) -> Unit,
    function4: () -> Unit
) {
    // The first function is the request callback and the next three take fingerprint or device id
    // strings, in the order `SesionMontada` declares them.
    SesionMontada(state, s, function, function1, function2, function3, function4)
}

@Composable
private fun solicitudDeEntradaLambda2(
    join: AdmissionLedger.PendingJoin,
    function: () -> Unit,
    function1: () -> Unit,
    function2: () -> Unit
) {
    // Callbacks follow the order accept, reject, "not now"; swapping them would change which
    // button does what.
    SolicitudDeEntrada(join, function, function1, function2)
}

@Composable
private fun superficieDeSesionLambda8(
    state: SessionUiState,
    state1: LiveState,
    model: SessionViewModel,
    s: String,
    function: (Peticion) -> Unit,
    function1: () -> Unit,
    modifier: Modifier
) {
    // Calls `SuperficieDeSesion` with a non-null device name, so a musician's footer always shows
    // "Tocas como" with that name.
    SuperficieDeSesion(state, state1, model, s, function, function1, modifier)
}
