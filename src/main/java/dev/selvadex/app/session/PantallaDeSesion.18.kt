package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Filo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tipografia

/**
 * One participant row: name, readiness pill, optional note or repertoire mismatch, optional revoke
 * button, then a divider.
 */
@Composable
private fun FilaDeParticipante(
    participant: SessionParticipant,
    repertoryHash: String,
    onRevocar: (() -> Unit)? = null,
) {
    val tinta = LocalTinta.current
    val estado = statusPhrase(participant.note)
    // A mismatch is flagged only when both hashes are present. An empty hash on either side counts
    // as unknown, not as different.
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
                // clearAndSetSemantics drops the children's own semantics, including the pill's
                // text, so every visible fact must be repeated here.
                contentDescription = buildString {
                    append(participant.displayName)
                    append(if (participant.isReady()) ", listo" else ", todavía no está listo")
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
                // Weight 1 gives the name the leftover width, so a long name is cut with an
                // ellipsis while the pill keeps its full size.
                Text(
                    participant.displayName,
                    style = Tipografia.titulo,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Dice «Listo» o «Preparando»; el color codifica el estado.
                if (participant.isReady()) {
                    Pastilla(
                        texto = "Listo",
                        tono = tinta.acento,
                        leer = true,
                    )
                } else {
                    Pastilla(
                        texto = "Preparando",
                        tono = tinta.textoSecundario,
                        leer = true,
                    )
                }
            }

            // La nota y la diferencia de repertorio, en un solo párrafo.
            if (estado.isNotBlank() || difiere) {
                Text(
                    buildString {
                        if (estado.isNotBlank()) append(estado)
                        if (difiere) {
                            // The separator appears only when a status was written first, e.g.
                            // "<status> · comprobó otro repertorio". Otherwise the text starts
                            // with the mismatch phrase.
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

        // Kept outside the cleared column: inside it, clearAndSetSemantics would hide this
        // button's click action from accessibility services.
        if (onRevocar != null) {
            // Fuera del resumen del participante.
            BotonDeTexto(
                texto = "Quitar el acceso",
                onClick = onRevocar,
                tono = tinta.textoSecundario,
            )
        }

        Filo()
    }
}
