package dev.selvadex.app.session

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.security.AdmissionLedger
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Tinta

// Text and colour helpers for the session state, plus the wrappers that re-invoke
// the screen's composables with their arguments.

private fun titularDelMusico(estado: SessionUiState): String {
    // Pending approval is checked before status, so a musician awaiting the director sees this
    // text even while status is still null.
    if (estado.isPendingApproval) return "Esperando la aprobación del director"
    // With no status yet the heading is empty rather than a connection phrase.
    val status = estado.status ?: return ""
    // An ended session overrides the note; otherwise the note goes to statusPhrase with
    // ENTRY_UNKNOWN passed as well.
    return if (status.lifecycle == SessionLifecycle.ENDED) "La sesión ha terminado"
    else statusPhrase(estado.note, ENTRY_UNKNOWN)
}

/**
 * The when has no else branch, so adding a ConnectionState value stops this from compiling until
 * it gets a phrase here.
 */
private fun fraseDeEnlace(connection: ConnectionState, director: Boolean): String = when (connection) {
    ConnectionState.IDLE -> "Desconectado"
    // Only DISCOVERING depends on role: the director is advertising the session while a musician
    // is searching for one.
    ConnectionState.DISCOVERING -> if (director) "Anunciando la sesión" else "Buscando"
    ConnectionState.CONNECTED -> "Conectado"
    ConnectionState.DEGRADED -> "Sincronizando"
    ConnectionState.DISCONNECTED -> "Desconectado"
    ConnectionState.RECONNECTING -> "Reconectando"
}

/**
 * The when is exhaustive with no else, like fraseDeEnlace, so both must be updated for any new
 * ConnectionState.
 */
private fun colorDeEnlace(connection: ConnectionState, tinta: Tinta): Color = when (connection) {
    // IDLE and DISCONNECTED read the same text, but only DISCONNECTED takes the danger colour.
    ConnectionState.IDLE, ConnectionState.DISCOVERING, ConnectionState.DEGRADED -> tinta.textoSecundario
    ConnectionState.CONNECTED -> tinta.acento
    ConnectionState.DISCONNECTED -> tinta.peligroTexto
    ConnectionState.RECONNECTING -> tinta.aviso
}

private fun motivoParaNoCrear(estado: SessionUiState): String? = when {
    // While busy no reason is shown, even if the event or name is missing.
    estado.isBusy -> null
    // Checks run in order, so only the first missing item is reported: the concert before the
    // name.
    estado.selectedEventId == null -> "Elige un concierto de la lista."
    // A name of only spaces counts as missing.
    estado.sessionName.isBlank() -> "Ponle un nombre a la sesión."
    else -> null
}

// Strips the service prefix and separators from a discovered service name; null when nothing is left.
private fun nombreLegibleDeSesion(serviceName: String): String? =
    serviceName.removePrefix("SelvaDex Session")
        .trim(' ', '·')
        .takeUnless { it.isBlank() }

private fun pantallaDeSesionLambda1(state: State<SessionUiState>): SessionUiState {
    return state.value
}

/**
 * Assigning the value notifies whatever reads this state, which then recomposes.
 */
private fun pantallaDeSesionLambda8(state: MutableState<Peticion?>, peticion: Peticion): Unit {
    state.value = peticion
    return Unit
}

/**
 * The whole set is replaced rather than changed in place.
 */
private fun pantallaDeSesionLambda14(state: MutableState<Set<String>>, set: Set<String>): Unit {
    state.value = set
    return Unit
}

private fun pantallaDeSesionLambda18(state: MutableState<DiscoveredSession?>, session: DiscoveredSession): Unit {
    state.value = session
    return Unit
}

/**
 * These wrappers pass their arguments through unchanged and in the same order as the composable
 * they call.
 */
@Composable
private fun barraDeSesionLambda1(state: SessionUiState, function: () -> Unit) {
    BarraDeSesion(state, function)
}

@Composable
private fun bloqueDeAyudaLambda1(s: String, function: () -> Unit, function1: () -> Unit) {
    BloqueDeAyuda(s, function, function1)
}

@Composable
private fun bloqueDeInvitacionLambda1(s: String, i: Int, function: () -> Unit) {
    BloqueDeInvitacion(s, i, function)
}

@Composable
private fun cargandoSesionLambda1(s: String) {
    CargandoSesion(s)
}

@Composable
private fun elegirPapelLambda1(function: (SessionRoleChoice) -> Unit) {
    ElegirPapel(function)
}

@Composable
private fun filaDeConciertoLambda2(s: String, s1: String, z: Boolean, function: () -> Unit, i: Int) {
    FilaDeConcierto(s, s1, z, function, i)
}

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

@Composable
private fun panelDeMusicosLambda2(
    state: SessionUiState,
    function: (Peticion) -> Unit,
    function1: (String) -> Unit,
    function2: (DiscoveredSession) -> Unit,
    function3: () -> Unit,
    function4: () -> Unit,
    function5: (String) -> Unit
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
    function1: (String) -> Unit,
    s: String,
    s1: String,
    function2: () -> Unit,
    function3: () -> Unit,
    function4: (String) -> Unit,
    modifier: Modifier
) {
    PreparacionDeSesion(state, model, function, function1, s, s1, function2, function3, function4, modifier)
}

@Composable
private fun prepararDireccionLambda1(state: SessionUiState, model: SessionViewModel, s: String) {
    PrepararDireccion(state, model, s)
}

@Composable
private fun prepararMusicoLambda1(
    state: SessionUiState,
    model: SessionViewModel,
    s: String,
    function: (DiscoveredSession) -> Unit
) {
    PrepararMusico(state, model, s, function)
}

@Composable
private fun sesionEncontradaLambda0(state: SessionUiState, s: String) {
    SesionEncontrada(state, s)
}

/**
 * Identical to sesionEncontradaLambda0; both call SesionEncontrada with the same arguments.
 */
@Composable
private fun sesionEncontradaLambda2(state: SessionUiState, s: String) {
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
    SesionMontada(state, s, function, function1, function2, function3, function4)
}

@Composable
private fun solicitudDeEntradaLambda2(
    join: AdmissionLedger.PendingJoin,
    function: () -> Unit,
    function1: () -> Unit,
    function2: () -> Unit
) {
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
    SuperficieDeSesion(state, state1, model, s, function, function1, modifier)
}
