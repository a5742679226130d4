/*
 * Draws one section tile in a lazy list: Contenido extends LazyItemScope, so it is called from an
 * item block with that item's index. It reads the span at the index and compares the index with
 * live.sectionIndex to pick colours and border width.
 */
package dev.selvadex.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.LiveSectionSpan
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia

/**
 * Holds the spans, live state, tile height and palette shared by every tile it draws.
 */
class TramoContenido(
    private val items: List<LiveSectionSpan>,
    private val live: LiveState,
    private val alto: Dp,
    private val tinta: Tinta
) {
    // El tramo en curso se resalta con el color de acento.
    @Composable
    fun LazyItemScope.Contenido(index: Int) {
        // The index must be within items, or this throws.
        val tramo = items[index]
        // E.g. a sectionIndex of 2 marks only the third tile as current, and every other index
        // gets the plain style.
        val actual = index == live.sectionIndex
        // One shape instance keeps the clip and border corners identical.
        val forma = RoundedCornerShape(Medidas.radioPequeno)
        // Fixed height and at least 64 dp wide, and clip comes before background so the fill takes
        // the rounded corners.
        Column(
            modifier = Modifier
                .height(alto)
                .widthIn(min = 64.dp)
                .clip(forma)
                .background(if (actual) tinta.acentoSuave else tinta.superficie)
                .border(
                    width = if (actual) 1.5.dp else Medidas.hairline,
                    color = if (actual) tinta.acento else tinta.borde,
                    shape = forma
                )
                .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The name is limited to one line and ellipsised when it overflows.
            Text(
                text = tramo.name,
                style = Tipografia.mini,
                color = if (actual) tinta.acento else tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null measureCount shows the word abierta instead of a number.
            Text(
                text = tramo.measureCount?.toString() ?: "abierta",
                style = Tipografia.cifra,
                color = if (actual) tinta.acento else tinta.textoSecundario,
                maxLines = 1
            )
        }
    }
}
