package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.Boton
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/**
 * Pre-session screen: the bar, then the error, the help and the step that fits the chosen role and
 * session status.
 */
@Composable
private fun PreparacionDeSesion(
    state: SessionUiState,
    model: SessionViewModel,
    onVolver: () -> Unit,
    onElegirSesion: (DiscoveredSession) -> Unit,
    nombreDeEsteAparato: String,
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
                    model.resetRole()
                } else {
                    onVolver()
                }
            },
        )

        // weight(1f) leaves the session bar fixed while this column takes the remaining height,
        // and imePadding comes before verticalScroll so the keyboard shrinks the scrolled area
        // instead of covering it.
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
            // Keyed on the error, so a new error value starts unshown and the dialog can appear
            // again, while the same error keeps its shown flag across recompositions.
            var mostrado by remember(error) { mutableStateOf(false) }
            // The null check is repeated because esDePartitura does not smart-cast error to
            // non-null for the explain call.
            if (esDePartitura && !mostrado && error != null) {
                val req = explain(error)
                val tinta = LocalTinta.current
                // Closing the dialog by either path only marks it shown; the error stays in state.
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
                            hierarchy = JerarquiaDeBoton.PRINCIPAL,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            } else if (error != null && !esDePartitura) {
                Aviso(text = explain(error).text, esError = true)
            }

            ayuda?.let {
                BloqueDeAyuda(texto = it, onEntendido = onAyudaEntendido, onNoVolver = onAyudaNoVolver)
            }

            // Un participante cuya sesión aún no arrancó sigue en la preparación
            // aunque ya tenga estado de sesión.
            val participandoEnEspera = state.role == SessionRoleChoice.PARTICIPANT &&
                (state.status == null || state.status?.lifecycle == SessionLifecycle.CREATED)
            val enSesion = state.status != null && !participandoEnEspera

            // Branch order matters: a running session wins over the role checks, and NONE is
            // tested before DIRECTOR so the else branch only gets participants.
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
                // A running session with any role other than director lands here.
                enSesion -> SesionEncontrada(state = state, nombre = nombreDeEsteAparato)
                state.role == SessionRoleChoice.NONE ->
                    ElegirPapel(onElegir = model::selectRole)
                state.role == SessionRoleChoice.DIRECTOR ->
                    PrepararDireccion(
                        state = state,
                        model = model,
                        nombre = nombreDeEsteAparato,
                    )
                else ->
                    PrepararMusico(
                        state = state,
                        model = model,
                        nombre = nombreDeEsteAparato,
                        onElegirSesion = onElegirSesion,
                    )
            }

            Aire(Medidas.aireSeccion)
        }
    }
}
