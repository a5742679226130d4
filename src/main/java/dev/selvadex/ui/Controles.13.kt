package dev.selvadex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType

// A labelled text field with optional helper or error text, character counter and leading mark.
@Composable
fun Campo(
    valor: String, onValor: (String) -> Unit, etiqueta: String,
    modifier: Modifier = Modifier, ayuda: String? = null,
    error: String? = null, unaLinea: Boolean = true,
    maxCaracteres: Int = Int.MAX_VALUE, soloNumeros: Boolean = false,
    activo: Boolean = true, marcador: String? = null,
    conContador: Boolean = false,
    valorDe: ValorDeCampo = ValorDeCampo.CORRIENTE,
    marca: @Composable (() -> Unit)? = null,
) {
    val tinta = LocalTinta.current
    val estiloValor = estiloDeValor(valorDe)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
        // The label is told about the error so it can match the field's error state.
        RotuloDeCampo(etiqueta, error != null)
        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The mark sits before the field, and the field's weight(1f) gives it all the
            // remaining row width.
            marca?.invoke()
            val muted = tinta.textoMuted
            // An edit that would exceed maxCaracteres is dropped whole, not truncated: pasting 50
            // characters into a field limited to 40 leaves the old value unchanged. Because valor
            // stays the caller's state, the field never shows the rejected text.
            TextField(
                value = valor,
                onValueChange = { nuevo ->
                    if (nuevo.length <= maxCaracteres) onValor(nuevo)
                },
                enabled = activo,
                singleLine = unaLinea,
                textStyle = estiloValor,
                placeholder = marcador?.let { { Text(it, color = muted, style = estiloValor) } },
                isError = error != null,
                keyboardOptions = if (soloNumeros) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                modifier = huecoDeValor(Modifier.weight(1f), error != null)
                    .semantics { contentDescription = etiqueta },
                colors = TextFieldDefaults.colors(
                    focusedTextColor = tinta.textoPrincipal,
                    unfocusedTextColor = tinta.textoPrincipal,
                    disabledTextColor = tinta.textoSecundario,
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    errorContainerColor = Color.Transparent,
                    cursorColor = tinta.acento,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                    errorIndicatorColor = Color.Transparent,
                    focusedSupportingTextColor = tinta.textoSecundario,
                    unfocusedSupportingTextColor = tinta.textoSecundario,
                    errorSupportingTextColor = tinta.peligroTexto
                ),
                shape = RoundedCornerShape(Medidas.radioCampo),
            )
        }
        // Error text wins over helper text, so when both are given only the error is shown, in the
        // danger colour.
        val secundario = error ?: ayuda
        if (secundario != null) {
            Text(
                secundario,
                color = if (error != null) tinta.peligroTexto else tinta.textoSecundario,
                maxLines = 3,
                style = Tipografia.secundario,
            )
        }
        // Int.MAX_VALUE means no limit, so the counter appears only when a real limit was passed,
        // e.g. "12 de 40".
        if (conContador && maxCaracteres != Int.MAX_VALUE) {
            Text(
                "${valor.length} de $maxCaracteres",
                color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini,
            )
        }
    }
}
