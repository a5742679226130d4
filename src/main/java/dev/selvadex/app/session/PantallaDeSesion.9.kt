package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entrada

// Lays out the event-assignment section: the event list, the session name and
// password fields, and the create button or busy state.
@Composable
private fun PrepararDireccion(
    state: SessionUiState,
    model: SessionViewModel,
    avisoUnirse: String?,
) {
    val tinta = LocalTinta.current
    Column(
        modifier = Modifier.entrada(),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
    ) {
        // A join notice is appended after the dot and cut with an ellipsis to keep one line.
        Text(
            avisoUnirse?.let { "Diriges tú · $it" } ?: "Diriges tú",
            color = tinta.textoSecundario,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Tipografia.mini,
        )
        // With no events, the name and password fields and the create button are never shown, so
        // this section offers no way to create a session.
        if (state.events.isEmpty()) {
            Estado(
                "No tienes ningún concierto que repartir",
                "Una sesión se monta sobre un concierto. Crea uno en tu repertorio y vuelve aquí.",
                icono = Glifo.CONCIERTO,
            )
        } else {
            Text(
                "¿Qué concierto repartes?",
                color = tinta.textoPrincipal,
                style = Tipografia.seccion,
            )
            // Rows are marked selected by id, not by position. A count of 0 reads "0 temas", and
            // only exactly 1 takes the singular.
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
            // The placeholder uses the event title and falls back to the fixed example only when
            // that title is blank.
            Campo(
                valor = state.sessionName,
                alCambiar = model::setSessionName,
                etiqueta = "Nombre de la sesión",
                pista = "Así la verán los músicos en su lista.",
                limite = 36,
                marcador = state.eventTitle.ifBlank { "Sesión del jueves" },
            )
            Aire(Medidas.airePequeno)
            Campo(
                valor = state.sessionPasswordInput,
                alCambiar = model::setSessionPasswordInput,
                etiqueta = "Contraseña de la sesión",
                pista = "Mínimo 8 caracteres. Con ella podrán pedir entrar; tú sigues aprobando a cada músico.",
                limite = 32,
                marcador = "ensayo2026",
            )

            Aire(Medidas.airePequeno)
            // While busy, the button is not composed at all, so createSession cannot be tapped
            // again until isBusy clears. The reason text below is hidden too.
            if (state.isBusy) {
                CargandoSesion("Repartiendo el repertorio…")
            } else {
                Boton(
                    etiqueta = "Crear la sesión",
                    alTocar = model::createSession,
                    icono = Glifo.RED_GRUPO,
                    habilitado = state.canCreate,
                    modifier = Modifier.fillMaxWidth(),
                    descripcion = "Crear la sesión y esperar a los músicos",
                )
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
