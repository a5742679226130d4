package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.session.DiscoveryPhase
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entrada

/**
 * Player setup screen: shows the found session once one is under way, otherwise the list of
 * announced sessions to pick from.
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
        // Only a non-null status past CREATED counts as chosen; a null status or one still in
        // CREATED keeps the player on the session list.
        val sesionElegida = status != null &&
                status.lifecycle != SessionLifecycle.CREATED
        if (sesionElegida) {
            SesionEncontrada(state, nombreDeEsteAparato)
            // return@Column leaves only the Column's content lambda, so the heading and list below
            // are skipped while the header above stays.
            return@Column
        }

        // La sesión del director se elige de la lista de sesiones anunciadas.
        Text(
            text = "¿En qué sesión tocas?",
            style = Tipografia.seccion,
            color = tinta.textoPrincipal,
        )

        // A null status reaches the else branch and shows the never-seen message, not the lost
        // one.
        if (state.discovered.isEmpty()) {
            // Dos vacíos: nunca ha aparecido ninguna sesión, o
            // una estaba aquí y ha dejado de anunciarse.
            if (status?.discovery == DiscoveryPhase.LOST) {
                Estado(
                    glifo = Glifo.RED,
                    titulo = "La sesión ha dejado de anunciarse",
                    cuerpo = "Estaba en la lista y ya no se oye. Se sigue buscando sola: en cuanto el director vuelva a anunciarse, aparecerá aquí otra vez.",
                    accionEtiqueta = "Buscar sesiones",
                    onAccion = model::startSearching,
                )
            } else {
                Estado(
                    glifo = Glifo.RED,
                    titulo = "Todavía no se oye ninguna sesión",
                    cuerpo = "En cuanto el director la cree, aparecerá aquí sola. Los dos aparatos tienen que estar en la misma red.",
                    accionEtiqueta = "Buscar sesiones",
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
            state.discovered.forEachIndexed { index, found ->
                val alElegir = remember(onElegirSesion, found) { { onElegirSesion(found) } }
                FilaDeSesion(found, alElegir, index)
            }
        }
    }
}
