package dev.selvadex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

// Selection field: a labelled, tappable row that shows the current value, with an
// optional help line below it.
@Composable
fun CampoDeSeleccion(
    valor: String,
    etiqueta: String,
    onAbrir: () -> Unit,
    modifier: Modifier = Modifier,
    vacio: Boolean = false,
    /** Texto de ayuda opcional que se muestra bajo el campo. */
    ayuda: String? = null,
    /** Descripción para lector de pantalla; si es null se arma "etiqueta: valor". */
    descripcion: String? = null,
    valorDe: ValorDeCampo = ValorDeCampo.CORRIENTE,
) {
    val t = LocalTinta.current
    val claseValor = estiloDeValor(valorDe)
    // Keyed on etiqueta, descripcion and valor, so the semantics block is rebuilt only when one of
    // them changes.
    val a11ySel = remember<SemanticsPropertyReceiver.() -> Unit>(etiqueta, descripcion, valor) {
        {
            role = Role.Button
            // An explicit descripcion wins; otherwise etiqueta "País" with valor "Chile" is read
            // as "País: Chile".
            contentDescription = descripcion ?: "$etiqueta: $valor"
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        RotuloDeCampo(etiqueta, obligatorio = false)
        // Clickable comes before the padding, so the padded edges also respond to taps; heightIn
        // keeps the row at least altoDeCampo tall.
        Row(
            modifier = Modifier
                .huecoDeValor()
                .heightIn(min = Medidas.altoDeCampo)
                .clickable(onClick = onAbrir)
                .semantics(properties = a11ySel, mergeDescendants = false)
                .padding(horizontal = Medidas.aireMedio),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            // Weight takes the leftover width, so a long value is cut to one ellipsized line and
            // the chevron stays visible.
            Text(
                text = valor,
                style = claseValor,
                color = if (vacio) t.textoSecundario else t.textoPrincipal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            Icono(
                glifo = Glifo.CHEVRON_DERECHA,
                color = t.textoSecundario,
                tamano = Medidas.iconoPequeno,
            )
        }
        // Only null hides the help line; an empty string still adds a row.
        if (ayuda != null) {
            Text(
                text = ayuda,
                style = Tipografia.secundario,
                color = t.textoSecundario,
                maxLines = 3,
            )
        }
    }
}
