package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

//#region BOTON

/**
 * Botón con etiqueta de una sola línea, icono opcional delante y chevron opcional detrás.
 * La jerarquía TEXTO se delega en [BotonDeTexto]; el resto se dibuja con su propio fondo
 * y borde según la jerarquía.
 */
@Composable
fun Boton(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    jerarquia: JerarquiaDeBoton = JerarquiaDeBoton.PRINCIPAL,
    activo: Boolean = true,
    descripcion: String? = null,
    glifo: Glifo? = null,
    chevron: Boolean = false,
    anchoCompleto: Boolean = false,
    compacto: Boolean = false,
) {
    // The TEXTO hierarchy returns early, so descripcion, chevron, anchoCompleto and compacto have
    // no effect on it.
    if (jerarquia == JerarquiaDeBoton.TEXTO) {
        BotonDeTexto(
            texto = texto,
            onClick = onClick,
            modifier = modifier,
            activo = activo,
            glifo = glifo,
        )
        return
    }
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioBoton)
    // One remembered source is shared by pulsable and clickable, so presses handled by clickable
    // reach the pulsable press effect.
    val interaccion = remember { MutableInteractionSource() }
    val colorContenido =
        when {
            // The inactive check comes first, so a disabled button uses the secondary text colour
            // whatever its hierarchy.
            !activo -> tinta.textoSecundario
            jerarquia == JerarquiaDeBoton.PRINCIPAL -> tinta.sobreAcento
            jerarquia == JerarquiaDeBoton.PELIGROSA -> tinta.peligroTexto
            else -> tinta.textoPrincipal
        }
    val anchoCampo = if (anchoCompleto) Modifier.fillMaxWidth() else Modifier
    // compacto wins over the taller 52.dp of PRINCIPAL. This is only a minimum height, so the
    // content can still make the button taller.
    val altoMinimo =
        if (compacto) {
            Medidas.objetivo
        }else if (jerarquia == JerarquiaDeBoton.PRINCIPAL) {
            52.dp
        } else {
            Medidas.objetivo
        }
    // Solo el PRINCIPAL activo lleva el resplandor del acento alrededor de su forma.
    val resplandor =
        if (jerarquia == JerarquiaDeBoton.PRINCIPAL && activo) {
            Modifier.resplandorDeAcento(forma, Medidas.radioBoton)
        } else {
            Modifier
        }
    val fondo =
        when {
            // PELIGROSA falls to the empty branch and gets no fill; its only border is
            // marcoPeligro.
            !activo -> Modifier.background(tinta.apagado)
            jerarquia == JerarquiaDeBoton.PRINCIPAL -> Modifier.background(Vidrio.degradadoDeAcento)
            jerarquia == JerarquiaDeBoton.SECUNDARIA ->
                Modifier
                    .background(tinta.superficieAlta)
                    .filoDeLuz(tinta.luz, Medidas.radioBoton)
                    .border(Medidas.filoDeBoton, tinta.bordeFuerte, forma)
            else -> Modifier
        }
    // Una acción destructiva lleva siempre su marco; apagado si está inactiva.
    val marcoPeligro =
        if (jerarquia == JerarquiaDeBoton.PELIGROSA) {
            Modifier.border(Medidas.filoDeBoton, if (activo) tinta.peligro else tinta.apagado, forma)
        } else {
            Modifier
        }
    // Ripple del boton completamente eliminado (clickable
    // con indication=null): el único "feedback" queda en el comprimido ya hecho en
    // [pulsable].
    val alturaDetexto = if (compacto) Medidas.airePequeno else Medidas.aireGrande
    val alturaReposo   = if (compacto) Medidas.aireMini  else Medidas.aire
    // Modifier order matters: the glow is applied before clip so it can draw outside the rounded
    // shape, while fill and borders come after clip and stay inside it. Padding comes after
    // clickable, so the padded area is also tappable.
    Row(
        modifier = modifier
            .then(anchoCampo)
            .heightIn(min = altoMinimo)
            .pulsable(interaccion)
            .then(resplandor)
            .clip(forma)
            .then(fondo)
            .then(marcoPeligro)
            .clickable(
                interactionSource = interaccion,
                indication = null,
                enabled = activo,
                onClick = onClick,
            ).semantics {
                role = Role.Button
                if (descripcion != null) contentDescription = descripcion
                // Se declara aqui para que el lector de pantalla
                // dé cuenta de que este boton está desactivado.
                if (!activo) disabled()
            }.padding(horizontal = alturaDetexto, vertical = alturaReposo),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only with a glyph, so an icon-less button has no leading gap.
        if (glifo != null) {
            Icono(glifo = glifo, color = colorContenido, tamano = Medidas.iconoPequeno)
            Hueco(Medidas.airePequeno)
        }
        // Labels stay on one line and are cut with an ellipsis instead of wrapping.
        Text(text = texto, style = Tipografia.boton, color = colorContenido,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,)
        if (chevron) { Hueco(Medidas.airePequeno); Icono(Glifo.CHEVRON_DERECHA, colorContenido, Medidas.iconoPequeno) }
    }
}

//#endregion
