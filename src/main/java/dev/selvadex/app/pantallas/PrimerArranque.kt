/*
 * Shows the first-launch screen, which asks for a name, and hands control back to the caller once
 * the user taps the button. The screen reads its state from LocalUserViewModel and sends every
 * keystroke back to it, so the view model alone decides what the field shows. The button first
 * runs the view model's finishFirstLaunch and then the caller's onEmpezar callback.
 */
package dev.selvadex.app.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.app.local.LocalUserViewModel
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.TextoConAcento
import dev.selvadex.ui.Tipografia

/**
 * Pantalla del primer arranque: pide el nombre del usuario y da paso al resto
 * de la aplicación.
 */
@Composable
fun PrimerArranqueScreen(
    viewModel: LocalUserViewModel,
    onEmpezar: () -> Unit,
) {
    val tinta = LocalTinta.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, and it
    // recomposes the screen on each new state value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Sube con el teclado si se abre: el botón queda siempre a la vista
            // sobre esta pantalla sin Scaffold.
            .imePadding()
            .padding(horizontal = Medidas.margen),
    ) {
        // El contenido ocupa el espacio sobrante y se desplaza si no cabe; el
        // botón queda fijo debajo.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextoConAcento("Oby", "Structure", "", estilo = Tipografia.pantalla)

            Aire(Medidas.aireSeccion)

            // maxLines caps the wrapping when the screen is narrow or the font is large. Text that
            // goes past the cap is clipped by Text's default overflow rather than pushing the
            // field down.
            Text(
                "¿Cómo te llamas?",
                color = tinta.textoPrincipal,
                style = Tipografia.seccion,
                textAlign = TextAlign.Center,
                maxLines = 2,
            )

            Aire(Medidas.aire)

            Text(
                "Este nombre aparecerá a los demás músicos cuando participes en una sesión en " +
                    "red. Se puede cambiar después, cuando quieras, desde Ajustes.",
                color = tinta.textoSecundario,
                style = Tipografia.cuerpo,
                textAlign = TextAlign.Center,
                maxLines = 5,
            )

            Aire(Medidas.aireSeccion)

            // The field is controlled: it shows state.nameInput and passes edits to onNameChange.
            // If the view model did not write an edit back into its state, the typed text would
            // not appear. The 40-character limit is passed on to Campo as given.
            Campo(
                valor = state.nameInput,
                onValor = viewModel::onNameChange,
                marcador = "Tu nombre",
                ayuda = "Puedes dejarlo vacío: si lo dejas, aparecerás como «Músico».",
                maxCaracteres = 40,
                etiqueta = "Músico",
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Because it sits outside the weighted, scrollable column, the button keeps its place
        // below the content however long that content grows.
        Boton(
            texto = "Empezar",
            onClick = {
                viewModel.finishFirstLaunch()
                onEmpezar()
            },
            descripcion = "Guardar el nombre y empezar a usar la aplicación",
            jerarquia = JerarquiaDeBoton.PRINCIPAL,
            modifier = Modifier.fillMaxWidth(),
        )

        // The spacer keeps the button off the bottom edge, and imePadding keeps that gap above the
        // keyboard.
        Aire(Medidas.aireSeccion)
    }
}
