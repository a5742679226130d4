package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

// Search field: shows the placeholder while empty and a clear key once there is text.
@Composable
fun Buscador(
    valor: String,
    onValor: (String) -> Unit,
    modifier: Modifier = Modifier,
    marcador: String = "Buscar",
) {
    val c = localTinta.current
    val forma = RoundedCornerShape(Medidas.radioCampo)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(forma)
            .background(c.superficieAlta)
            .border(Medidas.hairline, c.bordeFuerte, forma),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Hueco(Medidas.aire)
        Icono(Glifo.BUSCAR, c.textoSecundario, Medidas.iconoPequeno)
        // weight(1f) gives the field all the width left beside the icon and the clear key.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Medidas.airePequeno),
        ) {
            // The Box stacks its children, so the placeholder sits under the text field at the
            // same start position. It only shows while the value is empty.
            if (valor.isEmpty()) {
                Text(marcador, color = c.textoMuted, maxLines = 1, style = Tipografia.cuerpo)
            }
            // The field keeps no state of its own, so onValor must feed the new text back through
            // valor or typing will not appear.
            BasicTextField(
                value = valor,
                onValueChange = onValor,
                modifier = Modifier.fillMaxWidth(),
                textStyle = Tipografia.cuerpo.copy(color = c.textoPrincipal),
                singleLine = true,
                cursorBrush = Brush.verticalGradient(listOf(c.acento, c.acento)),
            )
        }
        // Clearing sends an empty string, which hides this key and brings the placeholder back.
        if (valor.isNotEmpty()) {
            TeclaDeIcono(
                Glifo.CERRAR,
                "Quitar la búsqueda",
                { onValor("") },
                color = c.textoSecundario,
                tamano = 16.dp,
            )
        }
    }
}
