/*
 * Draws a one-line update notice: a warning icon, text with the version name and code, and two
 * text buttons that only call onVer or onAhoraNo. Colours come from LocalTinta and sizes from
 * Medidas, while the caller decides what each button does and when the row is shown.
 */
package dev.selvadex.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/**
 * Aviso discreto de actualización disponible, con dos acciones: ver la actualización o
 * dejarla para después.
 */
@Composable
fun AvisoDeActualizacion(
    versionName: String,
    versionCode: Int,
    onVer: () -> Unit,
    onAhoraNo: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioCampo)

    // Modifier order matters here: the outer padding spaces the card from its surroundings, clip
    // and background fill the rounded shape, the border is drawn on that shape, and the last
    // padding insets the content inside the border.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Medidas.margen, vertical = Medidas.aireMini)
            .clip(forma)
            .background(tinta.superficie)
            .border(Medidas.hairline, tinta.borde, forma)
            .padding(start = Medidas.aire, end = Medidas.aireMini, top = Medidas.aireMini, bottom = Medidas.aireMini),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        Icono(Glifo.ADVERTENCIA, tinta.acento, Medidas.iconoPequeno)
        // weight(1f) gives the text all space left after the icon and buttons, so a long version
        // name is ellipsised on one line instead of pushing the buttons out.
        Text(
            text = "Nueva versión $versionName ($versionCode)",
            color = tinta.textoPrincipal,
            style = Tipografia.secundario,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        BotonDeTexto("Ver", onVer, color = tinta.acento)
        BotonDeTexto("Ahora no", onAhoraNo, color = tinta.textoSecundario)
    }
}
