package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

// Builds the modifier for a value field; the border switches to the danger color on error.
@Composable
private fun Modifier.huecoDeValor(esError: Boolean = false): Modifier {
    // Reading this composition local is why the extension must be @Composable.
    val tinta = LocalTinta.current
    // Clip precedes background so the fill takes the rounded corners; the border reuses the same
    // shape to trace that outline.
    return this
        .fillMaxWidth()
        .clip(RoundedCornerShape(Medidas.radioCampo))
        .background(tinta.superficieAlta)
        .border(
            Medidas.hairline,
            if (esError) tinta.peligroTexto else tinta.bordeFuerte,
            RoundedCornerShape(Medidas.radioCampo)
        )
}
