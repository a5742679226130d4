package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.network.security.AdmissionLedger
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.AvisoDeModalAbierto
import dev.selvadex.ui.superficieDeHoja
import dev.selvadex.ui.ManijaDeHoja
import dev.selvadex.ui.Tipografia

// Bottom sheet for an incoming admission request, with the requester's name and fingerprint
// and the accept, reject and "not now" actions.
@Composable
private fun SolicitudDeEntrada(
    join: AdmissionLedger.PendingJoin,
    onAceptar: () -> Unit,
    onRechazar: () -> Unit,
    onAhoraNo: () -> Unit,
) {
    // La solicitud es una decisión real: mientras espera, el cuerpo queda protegido. Tocar afuera
    // equivale a "Ahora no".
    AvisoDeModalAbierto()
    val tinta = LocalTinta.current
    // Only the top corners are rounded because contentAlignment keeps the sheet flush against the
    // bottom edge.
    val hoja = RoundedCornerShape(topStart = Medidas.radioHoja, topEnd = Medidas.radioHoja)
    // Tapping anywhere on this dimmed backdrop only calls onAhoraNo, so dismissing leaves the
    // request undecided and can never accept or reject it.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(tinta.fondo.copy(alpha = 0.6f))
                .clickable(onClick = onAhoraNo)
                .semantics { contentDescription = "Solicitud de entrada" },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The sheet fills the width but takes only the height of its content, so the backdrop
        // stays visible and tappable above it.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .superficieDeHoja(hoja)
                    // Se traga los toques para que no lleguen al blindaje de afuera.
                    .clickable(enabled = false) {}
                    .padding(horizontal = Medidas.aireGrande, vertical = Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start,
        ) {
            ManijaDeHoja()
            Text(
                text = "Alguien quiere entrar",
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 2,
            )
            // Long names are cut to two lines with an ellipsis, so they can't push the fingerprint
            // and buttons further down the sheet.
            Text(
                text = join.displayName,
                style = Tipografia.seccion,
                color = tinta.textoPrincipal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Muestra la huella corta del dispositivo, no solo el nombre.
            Text(
                text = "Dispositivo ${join.shortFingerprint}",
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 2,
            )
            Text(
                text = "Hasta que lo aceptes no recibe el repertorio ni puede enviar órdenes.",
                style = Tipografia.cuerpo,
                color = tinta.textoSecundario,
                maxLines = 3,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons take weight 1f, so they split the row width evenly whatever their
                // label lengths. Reject uses the secondary style, and Accept keeps the default
                // one.
                Boton(
                    texto = "Rechazar",
                    alPulsar = onRechazar,
                    modifier = Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                )
                Boton(
                    texto = "Aceptar",
                    alPulsar = onAceptar,
                    modifier = Modifier.weight(1f),
                )
            }
            // This calls the same callback as tapping the backdrop, so both ways of leaving the
            // sheet behave the same.
            BotonDeTexto(
                texto = "Ahora no",
                alPulsar = onAhoraNo,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
