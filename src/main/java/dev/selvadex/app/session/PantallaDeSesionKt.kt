/*
 * Draws one row for a pending request to join the session, showing the requester's name and short
 * fingerprint above accept and reject buttons. The row keeps no state of its own, and each button
 * simply calls back to the caller.
 */
package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.Text
import dev.selvadex.network.security.AdmissionLedger
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Filo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

@Composable
internal fun FilaDePendiente(
    join: AdmissionLedger.PendingJoin,
    onAceptar: () -> Unit,
    onRechazar: () -> Unit,
) {
    val tinta = LocalTinta.current
    // The minimum height of Medidas.objetivo keeps the row at least that tall even when both texts
    // are short.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(min = Medidas.objetivo),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        Column(
            modifier = Modifier.clearAndSetSemantics {
                // Clearing child semantics makes a screen reader speak only this one sentence, so
                // the two Text lines and the fingerprint are not read.
                contentDescription = "${join.displayName} pide entrar en la sesión"
            },
        ) {
            // A long name stays on one line and is cut off with an ellipsis.
            Text(
                join.displayName,
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "Dispositivo ${join.shortFingerprint} · pide entrar",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
            )
        }
        // The buttons sit outside the cleared block, so each one stays separately focusable.
        Row(horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
            BotonDeTexto("Aceptar", onAceptar, color = tinta.acento)
            BotonDeTexto("Rechazar", onRechazar, color = tinta.textoSecundario)
        }
        Filo()
    }
}
