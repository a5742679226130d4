package dev.selvadex.app.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entrada

/** La superficie de entrada: a qué papel te toca. */
@Composable
private fun ElegirPapel(onElegir: (SessionRoleChoice) -> Unit) {
    // Title and options stack in one column, spaced evenly by Medidas.aireMedio.
    Column(Modifier.entrada(), verticalArrangement = Arrangement.spacedBy(Medidas.aireMedio)) {
        Text(
            text = "¿Qué vas a hacer?",
            style = Tipografia.pantalla,
            color = LocalTinta.current.textoPrincipal,
        )
        // Each option passes one fixed SessionRoleChoice to onElegir, so this screen keeps no
        // state of its own and the caller decides what follows.
        OpcionDePapel(
            Glifo.RED_GRUPO,
            "Dirigir",
            "Eliges el concierto, lo repartes y marcas el tempo. " +
                "Tu aparato también toca.",
            { onElegir(SessionRoleChoice.DIRECTOR) },
            1,
        )
        OpcionDePapel(
            Glifo.RED,
            "Tocar",
            "Entras en la sesión de otro y tocas tu parte. Las órdenes son suyas.",
            { onElegir(SessionRoleChoice.PARTICIPANT) },
            2,
        )
    }
}
