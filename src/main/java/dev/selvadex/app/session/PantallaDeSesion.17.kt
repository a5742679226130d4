package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PanelDeHoja
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.localTinta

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
    val tinta = localTinta.current
    PanelDeHoja(
        titulo = "Músicos",
        alCerrar = onCerrar,
        detalle = detalleDeLaSesion(estado),
        acciones = {
            if (estado.participants.isNotEmpty()) {
                // Offered only once at least one participant has joined.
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
        // A blank password hides the whole invitation block.
        if (estado.sessionPassword.isNotBlank()) {
            BloqueDeInvitacion(
                password = estado.sessionPassword,
                segundosRestantes = estado.sessionSecondsLeft,
                onRotar = onRotarInvitacion,
            )
        }

        // Solicitudes de entrada a la espera de aprobación.
        if (estado.pending.isNotEmpty()) {
            Text("Solicitudes pendientes", color = tinta.textoSecundario, maxLines = 1, style = Tipografia.overline)
            estado.pending.forEach { join ->
                FilaDePendiente(
                    join = join,
                    onAprobar = remember(onAprobar, join) { { onAprobar(join.fingerprint) } },
                    onRechazar = remember(onRechazar, join) { { onRechazar(join.fingerprint) } },
                )
            }
        }

        val participants = estado.participants
        // Zero gives the waiting notice, 1 gives "1 músico", and 4 gives "4 músicos".
        val encabezado = when {
            participants.isEmpty() -> "Nadie ha entrado todavía"
            participants.size == 1 -> "1 músico"
            else -> "${participants.size} músicos"
        }
        Text(encabezado, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.overline)

        // With nobody joined, this explanation takes the place of the rows.
        if (participants.isEmpty()) {
            Text(
                text = "Los demás aparatos encontrarán esta sesión buscando en la red local, pero " +
                    "necesitan la contraseña y tu aprobación.",
                color = tinta.textoSecundario,
                maxLines = 3,
                style = Tipografia.cuerpo,
            )
        } else {
            participants.forEach { miembro ->
                FilaDeParticipante(
                    participant = miembro,
                    repertorio = estado.repertoireHash,
                    onRevocar = remember(onRevocar, miembro) { { onRevocar(miembro.deviceId) } },
                )
            }
        }
    }
    }
}
