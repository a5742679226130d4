package dev.selvadex.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── Banda de información ────────────────────────────────────────────────
//
// Una franja de texto con el glifo de su tono y, opcionalmente, un botón de texto
// («Entendido») y una tecla de descarte. La `compacta` queda en una línea; la
// normal admite hasta cuatro.
@Composable
fun BandaDeInformacion(
    texto: String,
    modifier: Modifier = Modifier,
    tono: TonoDeEstado = TonoDeEstado.NEUTRO,
    compacta: Boolean = false,
    onEntendido: (() -> Unit)? = null,
    onDescartar: (() -> Unit)? = null,
    etiquetaDeDescartar: String = "No volver a mostrar"
) {
    val t = LocalTinta.current
    val color = colorDeEstado(tono)
    val forma = RoundedCornerShape(if (compacta) Medidas.radioCampo else Medidas.radioTarjeta)
    // clip comes before background and border, and the border reuses the same shape, so the fill
    // and the outline share rounded corners. The compact form is capped at 48 dp to match its
    // single line of text.
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 44.dp, max = if (compacta) 48.dp else 400.dp)
        .clip(forma)
        .background(t.superficie)
        .border(Medidas.hairline, t.borde, forma)
    // The padding is added after the border, so it sits inside the outline. The end padding is
    // smaller than the start padding.
    Row(
        base.padding(start = Medidas.aire, top = 0.dp, end = Medidas.aireMini, bottom = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The `when` covers every tone without an else, so adding a TonoDeEstado value forces this
        // mapping to be updated.
        val glifo = when (tono) {
            TonoDeEstado.PROBLEMA, TonoDeEstado.BORRADOR -> Glifo.ADVERTENCIA
            TonoDeEstado.BIEN -> Glifo.EXITO
            TonoDeEstado.NEUTRO -> Glifo.AYUDA
        }
        Icono(glifo, color, Medidas.iconoPequeno)
        Text(
            texto,
            Modifier.weight(1f),
            color = t.textoPrincipal,
            style = if (compacta) Tipografia.secundario else Tipografia.cuerpo,
            maxLines = if (compacta) 1 else 4,
            overflow = TextOverflow.Ellipsis
        )
        // The button is shown only when a callback is given, and the same holds for the dismiss
        // key below.
        if (onEntendido != null) {
            BotonDeTexto("Entendido", onEntendido, color = t.acento)
        }
        if (onDescartar != null) {
            TeclaDeIcono(
                Glifo.CERRAR, etiquetaDeDescartar, onDescartar,
                tamano = 16.dp, color = t.textoSecundario, objetivo = Medidas.objetivo
            )
        }
    }
}

// ── Aviso: la banda compacta descartable ────────────────────────────────
//
// Un aviso que se lee y se cierra: un acento fino a la izquierda con el matiz de
// si salió bien o mal, el texto y, si hay `onCerrar`, una tecla de cerrar. El
// borde lleva el mismo matiz, atenuado.
@Composable
fun Aviso(
    texto: String,
    modifier: Modifier = Modifier,
    esError: Boolean = false,
    onCerrar: (() -> Unit)? = null
) {
    val t = LocalTinta.current
    // An aviso only has two tones: PROBLEMA when esError is true, and BIEN otherwise.
    val acento = colorDeEstado(if (esError) TonoDeEstado.PROBLEMA else TonoDeEstado.BIEN)
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    Row(
        modifier
            .fillMaxWidth()
            .clip(forma)
            .background(t.superficie)
            .border(Medidas.hairline, acento.copy(alpha = 0.5f), forma)
            .padding(start = Medidas.aire, top = Medidas.airePequeno, bottom = Medidas.airePequeno, end = Medidas.aireMini),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Trazo vertical con el matiz del aviso.
        Box(
            Modifier
                .width(3.dp)
                .height(22.dp)
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(acento)
        )
        Text(
            texto,
            Modifier.weight(1f),
            color = t.textoPrincipal,
            style = Tipografia.cuerpo,
            maxLines = 4
        )
        if (onCerrar != null) {
            TeclaDeIcono(Glifo.CERRAR, "Cerrar el aviso", onCerrar, tamano = 16.dp, color = t.textoSecundario)
        }
    }
}

// ── Aviso en línea: el error bajo el campo ──────────────────────────────
//
// Un mensaje fijo bajo un campo, sin tecla de cerrar: glifo del tono, un filete
// tintado suave y, con `PROBLEMA`, el texto en el tono de peligro.
@Composable
fun AvisoEnLinea(
    texto: String,
    modifier: Modifier = Modifier,
    tono: TonoDeEstado = TonoDeEstado.PROBLEMA
) {
    val t = LocalTinta.current
    val color = colorDeEstado(tono)
    val forma = RoundedCornerShape(Medidas.radioCampo)
    Row(
        modifier
            .fillMaxWidth()
            .clip(forma)
            .background(t.superficie)
            .border(Medidas.hairline, color.copy(alpha = 0.45f), forma)
            .padding(horizontal = Medidas.aire, vertical = Medidas.airePequeno),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.Top
    ) {
        // NEUTRO and PROBLEMA fall to the else branch and show ADVERTENCIA. This differs from
        // BandaDeInformacion, where NEUTRO shows AYUDA.
        val glifo = when (tono) {
            TonoDeEstado.BORRADOR -> Glifo.ADVERTENCIA
            TonoDeEstado.BIEN -> Glifo.EXITO
            else -> Glifo.ADVERTENCIA
        }
        Icono(glifo, color, 18.dp)
        // Only PROBLEMA switches the text to the danger colour. Other tones keep the main text
        // colour and only tint the glyph and border.
        Text(
            texto,
            Modifier.weight(1f),
            color = if (tono == TonoDeEstado.PROBLEMA) t.peligroTexto else t.textoPrincipal,
            style = Tipografia.secundario,
            maxLines = 4
        )
    }
}

// ── Cargando: esqueleto de carga ────────────────────────────────────────
//
// Tres bloques de esqueleto (título · fila · línea corta) y debajo el detalle.
@Composable
fun Cargando(detalle: String, modifier: Modifier = Modifier) {
    val t = LocalTinta.current
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = Medidas.aireSeccion),
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        horizontalAlignment = Alignment.Start
    ) {
        Esqueleto(alto = 20.dp, anchoFraccion = 0.55f)
        Esqueleto(alto = 16.dp, anchoFraccion = 0.85f)
        Esqueleto(alto = 16.dp, anchoFraccion = 0.7f)
        // Aire adds to the spacedBy gap, so the detail sits aire + aireMini below the last block.
        Aire(Medidas.aireMini)
        Text(detalle, color = t.textoSecundario, style = Tipografia.cuerpo)
    }
}

// Un bloque de esqueleto: una forma redondeada en el tono `superficieAlta` con un
// brillo que la recorre en bucle. Sin movimiento (`LocalMovimiento`) el brillo se
// queda quieto en el centro.
@Composable
fun Esqueleto(alto: Dp, modifier: Modifier = Modifier, anchoFraccion: Float = 1f) {
    val t = LocalTinta.current
    // The shine is the theme's main text colour at 6% alpha, so it follows the palette instead of
    // a fixed white.
    val base = t.textoPrincipal
    // The infinite transition only exists in this branch, so turning movement off drops it and the
    // next loop starts over from -1.
    val desplazamiento = if (LocalMovimiento.current) {
        val brillo by rememberInfiniteTransition("esqueleto").animateFloat(
            initialValue = -1f,
            targetValue = 2f,
            animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart),
            label = "brillo"
        )
        brillo
    } else {
        0.5f
    }
    Box(
        modifier
            .fillMaxWidth(anchoFraccion)
            .height(alto)
            .clip(RoundedCornerShape(Medidas.radioPequeno))
            .background(t.superficieAlta)
            .drawWithContent {
                // Content is drawn first so the shine lands on top of it. The background and clip
                // come earlier in the chain, so the shine stays inside the rounded shape.
                drawContent()
                val ancho = size.width
                // The shine runs from -1 to 2 widths and spans 0.45 of the width on each side of
                // its centre. At -1 it covers -1.45w to -0.55w, and at 2 it covers 1.55w to 2.45w,
                // so each loop starts and ends fully outside the clipped shape and the Restart
                // jump is never seen. The still value 0.5 covers 0.05w to 0.95w, centred on the
                // block.
                val centro = desplazamiento * ancho
                val mitad = ancho * 0.45f
                drawRect(
                    Brush.horizontalGradient(
                        listOf(Color.Transparent, base.copy(alpha = 0.06f), Color.Transparent),
                        startX = centro - mitad,
                        endX = centro + mitad
                    )
                )
            }
    )
}

// ── Estado: vacío, error, offline, etc. ─────────────────────────────────
//
// Un glifo opcional sobre un acento suave, un título, una línea que explica y,
// si procede, una acción principal y otra secundaria. Todo centrado.
@Composable
fun Estado(
    titulo: String,
    detalle: String,
    modifier: Modifier = Modifier,
    glifo: Glifo? = null,
    accion: String? = null,
    onAccion: (() -> Unit)? = null,
    segundaAccion: String? = null,
    onSegundaAccion: (() -> Unit)? = null
) {
    val t = LocalTinta.current
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Medidas.aire, vertical = 36.dp),
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (glifo != null) {
            Box(
                Modifier
                    .size(64.dp)
                    .clip(RoundedCornerShape(Medidas.radioTarjeta))
                    .background(t.acentoSuave),
                contentAlignment = Alignment.Center
            ) {
                Icono(glifo, t.acento, 30.dp)
            }
            // This spacer adds to the `aire` gap already set by spacedBy, so the space under the
            // glyph is aire + aireMini.
            Spacer(Modifier.height(Medidas.aireMini))
        }
        Text(
            titulo,
            color = t.textoPrincipal,
            style = Tipografia.seccion,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3
        )
        Text(
            detalle,
            color = t.textoSecundario,
            style = Tipografia.cuerpo,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 6
        )
        // The action is shown only when both the label and its callback are non-null. Passing just
        // one of the two hides the button with no error.
        if (accion != null && onAccion != null) {
            // The extra aireMini adds to the column gap, setting the main action slightly further
            // from the text.
            Spacer(Modifier.height(Medidas.aireMini))
            Boton(accion, onAccion, anchoCompleto = false)
        }
        // The same rule applies here: both segundaAccion and onSegundaAccion are needed.
        if (segundaAccion != null && onSegundaAccion != null) {
            BotonDeTexto(segundaAccion, onSegundaAccion)
        }
    }
}

// ── Confirmación: hoja inferior de decisión ─────────────────────────────
//
// Hoja inferior para una decisión: un velo que cubre la pantalla y cancela al
// tocarlo, título, detalle, las acciones «Cancelar» y de confirmar y, si la hay,
// una tercera acción de texto debajo.
@Composable
fun Confirmacion(
    titulo: String,
    detalle: String,
    confirmar: String,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
    modifier: Modifier = Modifier,
    peligrosa: Boolean = true,
    tercera: String? = null,
    onTercera: (() -> Unit)? = null
) {
    AvisoDeModalAbierto()
    val t = LocalTinta.current
    val forma = RoundedCornerShape(topStart = Medidas.radioHoja, topEnd = Medidas.radioHoja)
    // El velo cancela al tocarlo.
    val formaSemantica = modifier
        .fillMaxSize()
        .background(t.fondo.copy(alpha = 0.6f))
        .clickable(onClick = onCancelar)
        .semantics { contentDescription = "Cerrar la confirmación" }
    // Tapping the veil and pressing «Cancelar» both call onCancelar, so the caller sees one path
    // for either way out.
    Box(formaSemantica, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().superficieDeHoja(forma)
                .clickable(enabled = false) {}
                .padding(horizontal = Medidas.aireGrande, vertical = Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start
        ) {
            ManijaDeHoja()
            Text(titulo, color = t.textoPrincipal, style = Tipografia.titulo, maxLines = 2)
            Text(detalle, color = t.textoSecundario, style = Tipografia.cuerpo, maxLines = 4)
            Spacer(Modifier.height(Medidas.aireMini))
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight 1f, so they split the row into equal halves whatever
                // their labels.
                Boton(
                    "Cancelar", onCancelar, Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA
                )
                Boton(
                    confirmar, onConfirmar, Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.PRINCIPAL
                )
            }
            // The third action needs both its text and its callback.
            if (tercera != null && onTercera != null) {
                BotonDeTexto(tercera, onTercera, Modifier.fillMaxWidth())
            }
        }
    }
}

// ── Manija de hoja: la barrita de agarre ────────────────────────────────
//
// La barrita centrada en lo alto de las hojas inferiores.
@Composable
fun ManijaDeHoja(modifier: Modifier = Modifier) {
    val t = LocalTinta.current
    // The outer Box fills the width only to centre the 36×4 dp bar.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(t.bordeFuerte)
        )
    }
}

// ── Hoja de opciones: la hoja inferior de acciones con título y lista ────
//
// Hoja inferior con título, detalle opcional y la lista de opciones; las
// destructivas van al final, tras un filo. El velo cierra al tocarlo.
@Composable
fun HojaDeOpciones(
    titulo: String,
    opciones: List<OpcionDeHoja>,
    onCerrar: () -> Unit,
    modifier: Modifier = Modifier,
    detalle: String? = null
) {
    AvisoDeModalAbierto()
    val t = LocalTinta.current
    val forma = RoundedCornerShape(topStart = Medidas.radioHoja, topEnd = Medidas.radioHoja)
    // filter keeps the given order within each group, so destructive options move to the end but
    // keep their relative order.
    val noDestructivas = opciones.filter { !it.destructiva }
    val destructivas = opciones.filter { it.destructiva }
    val formaSemantica = modifier
        .fillMaxSize()
        .background(t.fondo.copy(alpha = 0.6f))
        .clickable(onClick = onCerrar)
        .semantics { contentDescription = "Cerrar las opciones" }
    Box(formaSemantica, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().superficieDeHoja(forma)
                .clickable(enabled = false) {}
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.aireGrande, vertical = Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
            horizontalAlignment = Alignment.Start
        ) {
            ManijaDeHoja()
            Spacer(Modifier.height(Medidas.airePequeno))
            // The title is limited to two lines and the detail to two lines with an ellipsis. A
            // longer detail is cut off, not scrolled.
            Text(titulo, color = t.textoPrincipal, style = Tipografia.titulo, maxLines = 2)
            if (detalle != null) {
                Text(detalle, color = t.textoSecundario, style = Tipografia.secundario, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(Medidas.airePequeno))
            for (opcion in noDestructivas) OpcionDeLaHoja(opcion)
            // The divider and its spacers appear only when at least one destructive option exists.
            // With an empty list the sheet shows just the handle, the title, the optional detail
            // and the spacers.
            if (destructivas.isNotEmpty()) {
                Spacer(Modifier.height(Medidas.airePequeno))
                Filo()
                Spacer(Modifier.height(Medidas.airePequeno))
                for (opcion in destructivas) OpcionDeLaHoja(opcion)
            }
            Spacer(Modifier.height(Medidas.airePequeno))
        }
    }
}

// Una opción de la hoja: el glifo a la izquierda y el texto (y su detalle) a la
// derecha; la fila entera es el botón. Las destructivas toman el tono de peligro.
@Composable
private fun OpcionDeLaHoja(opcion: OpcionDeHoja) {
    val t = LocalTinta.current
    val tinta = if (opcion.destructiva) t.peligroTexto else t.textoPrincipal
    // clip comes before clickable so the pressed ripple follows the rounded corners. heightIn sets
    // a minimum row height for the whole tap target, not just the text.
    val filaAncha = Modifier
        .fillMaxWidth()
        .heightIn(min = Medidas.altoFilaDeHoja)
        .clip(RoundedCornerShape(Medidas.radioCampo))
        .clickable(onClick = opcion.accion)
    // The Button role is added to the same modifier that holds the click, so the row is announced
    // as one button.
    val gestoAccesible = filaAncha
        .semantics { role = Role.Button }
    Row(
        gestoAccesible.padding(horizontal = Medidas.aire),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icono(opcion.glifo, if (opcion.destructiva) t.peligroTexto else t.acento, Medidas.icono)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // The option text stays on one line and its detail allows up to two.
            Text(opcion.texto, color = tinta, style = Tipografia.cuerpoMedio, maxLines = 1)
            if (opcion.detalle != null) {
                Text(opcion.detalle, color = t.textoSecundario, style = Tipografia.mini, maxLines = 2)
            }
        }
    }
}

// ── Panel de hoja: una hoja inferior con un formulario dentro ────────────
//
// Hoja inferior con cabecera (título, detalle opcional y tecla de cerrar), un
// `contenido` libre que se desplaza hasta 420 dp y la `accion` debajo, fuera del
// desplazamiento. El velo cierra al tocarlo.
@Composable
fun PanelDeHoja(
    titulo: String,
    onCerrar: () -> Unit,
    modifier: Modifier = Modifier,
    detalle: String? = null,
    accion: @Composable () -> Unit = {},
    contenido: @Composable () -> Unit
) {
    AvisoDeModalAbierto()
    val t = LocalTinta.current
    val forma = RoundedCornerShape(topStart = Medidas.radioHoja, topEnd = Medidas.radioHoja)
    val formaSemantica = modifier
        .fillMaxSize()
        .background(t.fondo.copy(alpha = 0.6f))
        .clickable(onClick = onCerrar)
        .semantics { contentDescription = "Cerrar el formulario" }
    Box(formaSemantica, contentAlignment = Alignment.BottomCenter) {
        Column(
            Modifier.fillMaxWidth().superficieDeHoja(forma)
                .clickable(enabled = false) {}
                .padding(horizontal = Medidas.aireGrande)
                .padding(top = Medidas.aireMedio, bottom = Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start
        ) {
            ManijaDeHoja()
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(titulo, color = t.textoPrincipal, style = Tipografia.titulo, maxLines = 2)
                    if (detalle != null) {
                        Text(detalle, color = t.textoSecundario, style = Tipografia.secundario, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The header close key calls the same onCerrar as the veil.
                TeclaDeIcono(Glifo.CERRAR, "Cerrar", onCerrar)
            }
            // verticalScroll needs a bounded height. heightIn(max = 420.dp) gives it one, so short
            // content keeps its natural height and taller content scrolls. accion stays outside
            // the scroll so it is always visible.
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Medidas.aire),
                horizontalAlignment = Alignment.Start,
                content = { contenido() }
            )
            accion()
            Spacer(Modifier.height(Medidas.aireMini))
        }
    }
}

// Fondo atenuado de las hojas: cubre la pantalla y cierra al tocarlo.
@Composable
fun VeloDeModal(onCerrar: () -> Unit, modifier: Modifier = Modifier) {
    val t = LocalTinta.current
    // The veil's alpha of 0.6 is repeated in colorDeVelo and in the veils of the three sheets.
    // Change them together or the scrims will no longer match.
    Box(modifier.fillMaxSize().background(t.fondo.copy(alpha = 0.6f)).clickable(onClick = onCerrar))
}

// El color del velo.
@Composable
fun colorDeVelo() = LocalTinta.current.fondo.copy(alpha = 0.6f)

// ── La zona del gesto, despejada del inset inferior ─────────────────────
//
// Aplica el relleno de la barra de navegación del sistema para que el contenido
// pegado al borde inferior no quede debajo de ella.
@Composable
fun InsetInferior(modifier: Modifier = Modifier): Modifier = modifier.navigationBarsPadding()
