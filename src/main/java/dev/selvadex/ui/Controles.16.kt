package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Contador: tecla de bajar, etiqueta y valor (con sufijo opcional) y tecla de subir.
@Composable
fun Contador(
    etiqueta: String?,
    valor: String,
    onMenos: () -> Unit,
    onMas: () -> Unit,
    modifier: Modifier = Modifier,
    puedeMenos: Boolean = true,
    puedeMas: Boolean = true,
    sufijo: String? = null,
    grande: Boolean = false,
) {
    val tinta = LocalTinta.current
    // Both keys share one touch target, so `grande` enlarges both at once.
    val objetivo = if (grande) Medidas.objetivoEscenario else Medidas.objetivo
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .background(tinta.superficieAlta)
            .padding(Medidas.aireMini),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spoken description includes the label, so screen readers can tell apart the keys of
        // several counters on one screen. Without a label it falls back to plain "Bajar".
        TeclaDeIcono(
            Glifo.MENOS,
            if (etiqueta != null) "Bajar $etiqueta" else "Bajar",
            onMenos,
            color = tinta.textoPrincipal,
            habilitado = puedeMenos,
            tamanoIcono = if (grande) Medidas.icono else Medidas.iconoPequeno,
            tamanoObjetivo = objetivo,
        )
        // The 48.dp minimum keeps the keys from shifting while the value stays under that width,
        // for example going from "9" to "10".
        Column(
            modifier = Modifier.widthIn(min = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (etiqueta != null) {
                Text(text = etiqueta, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini)
            }
            // Bottom alignment sets the small suffix on the lower edge of the larger number.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = valor,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    style = if (grande) Tipografia.cifraGrande else Tipografia.cifraMedia,
                )
                if (sufijo != null) {
                    Hueco(Medidas.aireMini)
                    Text(text = sufijo, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini)
                }
            }
        }
        TeclaDeIcono(
            Glifo.MAS,
            if (etiqueta != null) "Subir $etiqueta" else "Subir",
            onMas,
            color = tinta.textoPrincipal,
            habilitado = puedeMas,
            tamanoIcono = if (grande) Medidas.icono else Medidas.iconoPequeno,
            tamanoObjetivo = objetivo,
        )
    }
}
