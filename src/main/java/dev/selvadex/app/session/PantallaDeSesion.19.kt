package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/**
 * This block stores nothing itself. Whether it stays hidden for good depends on what the caller
 * does in onNoVolver.
 */
@Composable
private fun BloqueDeAyuda(texto: String, onEntendido: () -> Unit, onNoVolver: () -> Unit) {
    val tinta = LocalTinta.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficieDestacada)
            .padding(Medidas.aireMedio),
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        // Help text longer than four lines is cut off.
        Text(texto, style = Tipografia.cuerpo, color = tinta.textoPrincipal, maxLines = 4)
        Row(horizontalArrangement = Arrangement.spacedBy(Medidas.aire), verticalAlignment = Alignment.CenterVertically) {
            Boton(texto = "Entendido", alHacerClic = onEntendido)
            BotonDeTexto(texto = "No volver a mostrar", alHacerClic = onNoVolver, color = tinta.textoSecundario)
        }
    }
}

@Composable
private fun CargandoSesion(texto: String) {
    val tinta = LocalTinta.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(Medidas.aireMedio),
    ) {
        // Loading text is capped at two lines.
        Text(text = texto, style = Tipografia.cuerpo, color = tinta.textoSecundario, maxLines = 2)
    }
}

/**
 * Each body text says what the matching call in ejecutar changes and what it leaves alone, so keep
 * the two in step. The last argument is true only for CORTAR and TERMINAR.
 */
private fun textoDe(peticion: Peticion): TextoDeConfirmacion = when (peticion) {
    Peticion.ANUNCIAR -> TextoDeConfirmacion(
        "¿Anunciar el estado de la sesión?",
        "Los músicos que están listos reciben en qué punto va la sesión. No cambia la música ni el repertorio de nadie.",
        "Anunciar", false,
    )
    Peticion.CORTAR -> TextoDeConfirmacion(
        "¿Cortar los enlaces?",
        "Se cierra la conexión con los músicos sin terminar la sesión. La música sigue sonando en todos los aparatos: el reloj y el repertorio son de cada uno.",
        "Cortar", true,
    )
    Peticion.TERMINAR -> TextoDeConfirmacion(
        "¿Terminar la sesión?",
        "Se avisa a todos los músicos y se cierra la sesión. El repertorio que cada aparato tiene guardado no se toca.",
        "Terminar", true,
    )
    Peticion.DETENER -> TextoDeConfirmacion(
        "¿Detener la música?",
        "Se para la ejecución en todos los aparatos y se pierde la posición. La sesión sigue montada y el repertorio no cambia.",
        "Detener", false,
    )
    Peticion.SALIR -> TextoDeConfirmacion(
        "¿Salir de la sesión?",
        "Se cierra tu enlace con el director y dejas de recibir sus órdenes. Tu repertorio no se toca.",
        "Salir", false,
    )
}

private fun ejecutar(peticion: Peticion, viewModel: SessionViewModel) {
    // Every Peticion needs a branch here and in textoDe. textoDe is an expression, so a missing
    // entry there stops the build.
    when (peticion) {
        Peticion.ANUNCIAR -> viewModel.announceState()
        Peticion.CORTAR -> viewModel.dropLinks()
        Peticion.TERMINAR -> viewModel.endSession()
        // DETENER is the only request sent through the generic command call. The others have their
        // own view-model methods.
        Peticion.DETENER -> viewModel.command(SessionCommand.Stop)
        Peticion.SALIR -> viewModel.leaveSession()
    }
}
