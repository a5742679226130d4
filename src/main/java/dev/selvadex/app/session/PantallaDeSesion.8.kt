package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Movimiento
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entrada
import dev.selvadex.ui.Icono
import dev.selvadex.ui.localTinta

// Draws one paper option card, with its icon, title and detail text.
@Composable
private fun OpcionDePapel(
    glifo: Glifo,
    titulo: String,
    detalle: String,
    onClick: () -> Unit,
    retardo: Int,
) {
    val tinta = localTinta.current
    // The content description joins title and detail with a period into one label for the whole
    // card.
    Tarjeta(
        onClick = onClick,
        modifier = Modifier.entrada(Movimiento.retardoDe(retardo)),
        contentDescription = "$titulo. $detalle",
        contentPadding = PaddingValues(Medidas.aireGrande),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Clip comes before background so the tint takes the rounded shape; padding comes
            // after, so the tint extends around the icon.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(Medidas.radioPequeno))
                    .background(tinta.acentoSuave)
                    .padding(Medidas.aire),
            ) {
                Icono(glifo = glifo, color = tinta.acento, tamano = Medidas.icono)
            }
            // The weight gives this column the width left over after the icon box and chevron, so
            // long text wraps here instead of pushing the chevron off the row.
            Column(
                verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
                modifier = Modifier.weight(1f),
            ) {
                // The title is held to one line and the detail to three, which bounds the card's
                // height.
                Text(text = titulo, style = Tipografia.seccion, color = tinta.textoPrincipal, maxLines = 1)
                Text(text = detalle, style = Tipografia.cuerpo, color = tinta.textoSecundario, maxLines = 3)
            }
            Icono(
                glifo = Glifo.CHEVRON_DERECHA,
                color = tinta.textoSecundario,
                tamano = Medidas.iconoPequeno,
            )
        }
    }
}
