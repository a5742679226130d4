package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entradaEnLista

/** Una sesión ofrecida por otro ordenador: útil solo para quien VA a entrar,
 *  que necesita su nombre y poco más. */
@Composable
internal fun FilaDeSesion(
    session: DiscoveredSession,
    onEntrar: () -> Unit,
    indice: Int,
) {
    val tinta = LocalTinta.current

    // Order matters: clip comes before background so the surface is painted with rounded corners,
    // and padding comes after so the inner space keeps the surface colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .entradaEnLista(indice)
            .heightIn(min = Medidas.objetivo)
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(Medidas.aireMedio),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Para una sesión no hay fotografía: un glifo acentuado.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioPequeno))
                .background(tinta.acentoSuave)
                .padding(Medidas.airePequeno),
            contentAlignment = Alignment.TopStart,
        ) {
            Icono(
                glifo = Glifo.RED,
                tinta = tinta.acento,
                tamano = Medidas.iconoPequeno,
            )
        }
        // weight(1f) gives the label only the width left after the glyph and the button, so a long
        // name is cut to one line with an ellipsis and the button stays whole.
        Text(
            text = session.label,
            modifier = Modifier.weight(1f),
            color = tinta.textoPrincipal,
            style = Tipografia.titulo,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Boton(
            texto = "Entrar",
            onClick = onEntrar,
            // Para el lector de pantalla la etiqueta corta sobra: dice qué sesión.
            semanticLabel = "Entrar en la sesión ${session.label}",
        )
    }
}


/**
 * El bloque de la invitación que se enseña al anfitrión: la contraseña,
 * su validez restante y el botón para generar otra.
 */
@Composable
internal fun BloqueDeInvitacion(
    password: String,
    segundos: Int,
    onRotar: () -> Unit,
) {
    val tinta = LocalTinta.current

    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        Text(
            text = "Contraseña de la sesión",
            color = tinta.textoSecundario,
            style = Tipografia.overline,
            maxLines = 1,
        )
        // The password has no maxLines, so a long one wraps and is shown in full. In the countdown
        // below, segundos is split into whole hours and minutes and leftover seconds are dropped:
        // 5430 gives "1 h 30 min", 59 gives "0 h 0 min" while still valid, and zero or less shows
        // the expired text.
        Text(
            text = password,
            color = tinta.textoPrincipal,
            style = Tipografia.cuerpo,
        )
        // Cuenta atrás, en texto y no en color.
        Text(
            text = if (segundos > 0) {
                "Válida durante ${segundos / 3600} h ${(segundos % 3600) / 60} min. " +
                        "Con ella se puede PEDIR entrar; quien entra eres tú quien lo acepta."
            } else {
                "La contraseña ha caducado. Genera una nueva para que pueda entrar otro músico."
            },
            color = tinta.textoSecundario,
            style = Tipografia.mini,
            maxLines = 3,
        )
        BotonDeTexto(
            texto = "Generar una contraseña nueva",
            onClick = onRotar,
            color = tinta.textoSecundario,
        )
        Filo()
    }
}
