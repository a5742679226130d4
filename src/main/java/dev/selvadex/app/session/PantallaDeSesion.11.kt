package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tipografia

@Composable
private fun SesionEncontrada(
    estado: SessionUiState,
    nombreDeEsteAparato: String?,
) {
    val tinta = LocalTinta.current
    // With no status nothing is drawn at all, not even the title, because the steps and the
    // director line need it.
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
            // director = false picks the wording for this device's own link rather than the
            // director's.
            Pastilla(
                fraseDeEnlace(estado.connection, director = false),
                enLaMesa = colorDeEnlace(estado.connection, tinta),
                latiendo = true
            )
            // The director line is left out when no readable name comes back, leaving only the
            // pill in the row.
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

        if (estado.secure) {
            Text(
                text = "Canal cifrado \u00b7 el aparato del director est\u00e1 verificado",
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 2
            )
        }

        if (estado.isPendingApproval) {
            Aviso(
                texto = "El director tiene tu solicitud. En cuanto la acepte, el repertorio llega solo; no hay que hacer nada."
            )
        }

        // Los tres pasos de entrada; cada uno se marca cuando ya ocurrió.
        PasoDeEntrada(
            numero = 1,
            texto = if (estado.isPendingApproval) "Esperando al director" else "Conectado al director",
            marcado = status.lifecycle != SessionLifecycle.JOINING
                && status.lifecycle != SessionLifecycle.CREATED
        )
        PasoDeEntrada(
            numero = 2,
            texto = if (ready) "Repertorio comprobado" else "Recibiendo el repertorio",
            marcado = ready
        )
        // Step 3 depends only on live, not on ready, so it can be marked while step 2 is not.
        PasoDeEntrada(
            numero = 3,
            texto = "Listo para tocar",
            marcado = estado.live != null
        )

        if (estado.isRelearning) {
            Aviso(
                texto = "Tu repertorio no es el del director: se está recibiendo el suyo. " +
                    "No hay que hacer nada, entra solo."
            )
        }

        // Step 3 stays unmarked while this shows, so it explains why a checked repertoire still
        // doesn't make the device ready to play.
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

        // With no device name the line is omitted instead of showing an empty one.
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
