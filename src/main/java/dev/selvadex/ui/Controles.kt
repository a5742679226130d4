/*
 * Reusable Jetpack Compose controls for the app's screens: cards, section headers, buttons, round
 * and labelled controls, tabs, chips, badges, text, selection and search fields, counters,
 * switches, amount bars, spacers and small text layouts. The components read their colors from the
 * LocalTinta composition local and their sizes and type from Medidas and Tipografia, so the tinta
 * provided above them restyles them all. None holds its own value state: controls take the current
 * value and a callback, and the caller must store the new value and pass it back, while only
 * interaction sources and semantics lambdas are remembered. Most modifier chains clip before the
 * fill and the click, so feedback stays inside the rounded shape, and add padding last, so it lies
 * inside the touch area. Interactive pieces set a role and a spoken description, and some clear
 * their children's semantics entirely.
 */
package dev.selvadex.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spoken states for Chip's stateDescription, one for each value of seleccionado.
 */
private const val SELECCIONADO = "Seleccionado"
private const val SIN_SELECCIONAR = "Sin seleccionar"

// Card container: rounded background, optional border with light edge and accent,
// optionally clickable with button semantics, laid out as a spaced column.
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    destacada: Boolean = false,
    onClick: (() -> Unit)? = null,
    descripcion: String? = null,
    relleno: PaddingValues = PaddingValues(Medidas.aireMedio),
    plana: Boolean = false,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // Colors come from LocalTinta, so a card follows whichever tinta is provided above it.
    // destacada switches both the fill and the border color at once.
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    val fondo = if (destacada) tinta.superficieDestacada else tinta.superficie
    // The highlighted border is the accent at 30% alpha, but it is only drawn when plana is false,
    // because a flat card skips the whole border block.
    val borde = if (destacada) tinta.acento.copy(alpha = 0.30f) else tinta.borde
    // Order matters here. Clip before background keeps the fill inside the rounded shape, and
    // padding comes last so the inner spacing lies inside the border and inside the clickable
    // area.
    val base = modifier
        .fillMaxWidth()
        .clip(forma)
        .background(fondo)
        .then(
            if (plana) {
                Modifier
            } else {
                Modifier
                    .filoDeLuz(tinta.luz, Medidas.radioTarjeta)
                    .border(Medidas.hairline, borde, forma)
                    .then(if (destacada) Modifier.bordeDeAcento(forma, Medidas.radioTarjeta) else Modifier)
            },
        )
        .then(
            if (onClick != null) {
                // Click handling and button semantics are added only when onClick is given.
                // descripcion is read only in this branch, so a non-clickable card ignores it.
                Modifier
                    .clickable(onClick = onClick)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        if (descripcion != null) contentDescription = descripcion
                    }
            } else {
                Modifier
            },
        )
        .padding(relleno)
    // Children are stacked start-aligned with airePequeno between them. The padding from relleno
    // is already applied through base.
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        horizontalAlignment = Alignment.Start,
    ) { contenido() }
}

// Section header: an uppercase single-line title, optionally followed by a
// clickable action pill with its label and an optional glyph.
@Composable
fun EncabezadoDeSeccion(
    texto: String,
    modifier: Modifier = Modifier,
    onAccion: (() -> Unit)? = null,
    accion: String? = null,
    glifoDeAccion: Glifo? = null,
    descripcionDeAccion: String? = null,
    descripcion: String? = null,
) {
    // The title takes weight(1f), so it fills the space left by the action pill and is ellipsized
    // on one line when it is too long.
    val t = LocalTinta.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        // When descripcion is given, it is set as the content description of the title, in
        // addition to the uppercased text.
        Text(
            text = texto.uppercase(),
            style = Tipografia.overline,
            color = t.textoSecundario,
            modifier = Modifier
                .weight(1f)
                .then(if (descripcion != null) Modifier.semantics { contentDescription = descripcion } else Modifier),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The pill appears only when both the callback and its label exist. Without them,
        // glifoDeAccion and descripcionDeAccion have no effect.
        if (onAccion != null && accion != null) {
            // Clip is applied before clickable so the press feedback stays within the pill shape.
            // Padding after the semantics widens the tappable area around the text.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .clickable(onClick = onAccion)
                    .semantics {
                        role = Role.Button
                        if (descripcionDeAccion != null) contentDescription = descripcionDeAccion
                    }
                    .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
            ) {
                Text(accion, style = Tipografia.secundario, color = t.acento, maxLines = 1)
                if (glifoDeAccion != null) Icono(glifoDeAccion, t.acento, 16.dp)
            }
        }
    }
}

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
    // Only texto, onClick, modifier, activo and glifo reach BotonDeTexto. The remaining parameters
    // of this function take no part in the TEXTO path.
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
    // One remembered interaction source is passed to both pulsable and clickable, so pulsable sees
    // the presses that clickable reports.
    val interaccion = remember { MutableInteractionSource() }
    // The first matching branch wins, so inactivity overrides the hierarchy. An inactive PELIGROSA
    // button gets textoSecundario rather than peligroTexto, and SECUNDARIA falls through to
    // textoPrincipal.
    val colorContenido =
        when {
            !activo -> tinta.textoSecundario
            jerarquia == JerarquiaDeBoton.PRINCIPAL -> tinta.sobreAcento
            jerarquia == JerarquiaDeBoton.PELIGROSA -> tinta.peligroTexto
            else -> tinta.textoPrincipal
        }
    val anchoCampo = if (anchoCompleto) Modifier.fillMaxWidth() else Modifier
    // compacto is checked first, so a compact PRINCIPAL gets Medidas.objetivo instead of 52.dp.
    // Only a non-compact PRINCIPAL button is the taller one.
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
    // PELIGROSA has no fill of its own and lands in the else branch; its look comes from
    // marcoPeligro below. Inactivity again wins over the hierarchy and gives the flat apagado
    // fill.
    val fondo =
        when {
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
    // Width, minimum height, the press effect and the glow come before the clip, so the rounded
    // clip does not cut the glow. The fill and danger frame follow inside the clip, and padding
    // comes last so it sits inside the clickable area.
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
        // The glyph and the chevron share colorContenido with the text, so all three change
        // together with activo and the hierarchy.
        if (glifo != null) {
            Icono(glifo = glifo, color = colorContenido, tamano = Medidas.iconoPequeno)
            Hueco(Medidas.airePequeno)
        }
        Text(text = texto, style = Tipografia.boton, color = colorContenido,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,)
        if (chevron) { Hueco(Medidas.airePequeno); Icono(Glifo.CHEVRON_DERECHA, colorContenido, Medidas.iconoPequeno) }
    }
}

//#endregion

// --- Texto, iconos y superficies reutilizables ---

@Composable
fun BotonDeTexto(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.acento,
    activo: Boolean = true,
    glifo: Glifo? = null,
) {
    // The default color is read from LocalTinta at the call site. An explicit color is used only
    // while activo is true.
    val tinta = LocalTinta.current
    // Inactivo, el botón toma el tono apagado de la tinta.
    val acento = if (activo) color else tinta.apagado
    // Unlike Boton, this clickable keeps the default indication, and the earlier clip confines it
    // to the radioCampo shape. The minimum height is Medidas.objetivo whatever the text style.
    Row(
        modifier =
            modifier
                .heightIn(min = Medidas.objetivo)
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .clickable(enabled = activo, onClick = onClick)
                // role Button anuncia "boton" en el gesto del lector de pantalla.
                .semantics {
                    role = Role.Button
                    if (!activo) disabled()
                }.padding(horizontal = Medidas.aire),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The glyph has a fixed size of 18.dp and takes the same color as the text.
        if (glifo != null) {
            Icono(glifo = glifo, color = acento, tamano = 18.dp)
            Hueco(Medidas.airePequeno)
        }
        Text(
            text = texto,
            style = Tipografia.etiqueta,
            color = acento,
            maxLines = 1, // Una sola línea; lo que no cabe se corta con puntos suspensivos.
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

@Composable fun TeclaDeIcono(
    glifo: Glifo, descripcion: String, onClick: () -> Unit,
    modifier: Modifier = Modifier, color: Color = LocalTinta.current.textoSecundario,
    activa: Boolean = true, tamano: Dp = Medidas.icono,
    /** Dibuja el glifo doble ([IconoDoble]) en lugar de [glifo]; con [Glifo.ANTERIOR] apunta hacia atrás. */
    doble: Boolean = false,
    objetivo: Dp = Medidas.objetivo,
) {
    // Zona táctil de tamaño `objetivo`, hundida al pulsar y recortada con el radio de campo.
    val fuente = remember { MutableInteractionSource() }
    // tamano does not change the box. A 16.dp icon, such as the one from Buscador, still sits
    // centered in the full objetivo target. Inactive keys draw with apagado in both branches,
    // whatever color is passed.
    Box(
        modifier.size(objetivo)
            .pulsable(fuente, hundimiento = 0.94f)
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .clickable(interactionSource = fuente, indication = null, enabled = activa, onClick = onClick)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the icon's own semantics, so descripcion is the only
                // label a screen reader gets for this key.
                contentDescription = descripcion
                role = Role.Button
                if (!activa) disabled()
            },
        contentAlignment = Alignment.Center,
    ) { if (doble) IconoDoble(glifo == Glifo.ANTERIOR, if (activa) color else LocalTinta.current.apagado, tamano = tamano) else Icono(glifo, if (activa) color else LocalTinta.current.apagado, tamano = tamano) }
}

// ─── Mandos ───────────────────────────────────────────────────────────────

/**
 * Mando redondo. Con [activo] el fondo es el gradiente de acento; con [activo] en false
 * se atenúa a `apagado` y se desactiva. La descripción se expone como botón para TalkBack.
 */
@Composable
fun MandoRedondo(
    glifo: Glifo,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tamano: Dp = Medidas.reproduccion,
    activo: Boolean = true,
) {
    // The active fill is a vertical gradient from acentoArriba to acentoAbajo, and the inactive
    // fill is flat apagado. The pill-radius clip rounds the square size(tamano) box.
    val tinta = LocalTinta.current
    val interaccion = remember { MutableInteractionSource() }
    val base = modifier
        .size(tamano)
        .pulsable(interaccion)
        .clip(RoundedCornerShape(Medidas.radioPildora))
        .then(
            if (activo) Modifier.background(Brush.verticalGradient(listOf(tinta.acentoArriba, tinta.acentoAbajo)))
            else Modifier.background(tinta.apagado),
        )
    // clearAndSetSemantics hides the icon from the accessibility tree, leaving only descripcion
    // with the Button role.
    Box(
        modifier = base
            .clickable(interactionSource = interaccion, indication = null, enabled = activo, onClick = onClick)
            .clearAndSetSemantics {
                contentDescription = descripcion
                role = Role.Button
                if (!activo) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon scales with the control at 42% of tamano. For a 64.dp control that comes to
        // 26.88 dp.
        Icono(
            glifo = glifo,
            color = if (activo) tinta.sobreAcento else tinta.textoSecundario,
            tamano = tamano * 0.42f,
            grosor = 2.2f,
        )
    }
}

// Labelled button: draws a glyph above a caption inside a clickable, pressable frame.
@Composable
fun MandoConEtiqueta(
    glifo: Glifo,
    etiqueta: String,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    activo: Boolean = true,
    destacado: Boolean = false,
    objetivo: Dp = Medidas.objetivoEscenario,
    tamanoIcono: Dp = Medidas.icono,
    padding: Dp = Medidas.aireMini,
) {
    val tinta = LocalTinta.current
    // For the icon color, inactivity wins first, then destacado picks the accent. The caption
    // below uses its own rule and ignores destacado.
    val color = when {
        !activo -> tinta.textoMuted
        destacado -> tinta.acento
        else -> tinta.textoPrincipal
    }
    val interaccion = remember { MutableInteractionSource() }
    // The padding parameter sets only the horizontal inset, and the vertical inset stays at
    // aireMini. Clip precedes clickable so the touch area is the rounded frame, with the padding
    // inside it.
    Column(
        modifier = modifier
            .pulsable(interaccion, hundimiento = 0.94f)
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .clickable(
                interactionSource = interaccion,
                indication = null,
                enabled = activo,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                contentDescription = descripcion
                role = Role.Button
                if (!activo) disabled()
            }
            .padding(horizontal = padding, vertical = Medidas.aireMini),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon sits centered in a fixed objetivo box, so captions line up across controls
        // whose icons differ in tamanoIcono.
        Box(
            modifier = Modifier.size(objetivo),
            contentAlignment = Alignment.Center,
        ) {
            Icono(glifo, color = color, tamano = tamanoIcono)
        }

        // The caption is visual only. The clearAndSetSemantics above replaces it with descripcion
        // for screen readers.
        Text(
            text = etiqueta,
            color = if (activo) tinta.textoSecundario else tinta.textoMuted,
            style = Tipografia.mini,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Clickable shortcut tile showing an icon, a label and an optional counter.
@Composable
fun AccesoRapido(
    glifo: Glifo,
    etiqueta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contador: String? = null,
    descripcion: String? = null,
) {
    // The tile is at least 108.dp tall and centers its content vertically with airePequeno between
    // items, so a tile without a counter still keeps that minimum height.
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    Column(
        modifier = modifier
            .heightIn(min = 108.dp)
            .clip(forma)
            .background(tinta.superficie)
            .border(Medidas.hairline, tinta.borde, forma)
            .clickable(onClick = onClick)
            .semantics {
                // Without descripcion, the tile is announced by its etiqueta.
                role = Role.Button
                contentDescription = descripcion ?: etiqueta
            }
            .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aire),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon badge is a 40.dp rounded square tinted with acentoSuave, with the
        // accent-colored glyph centered in it.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .background(tinta.acentoSuave),
            contentAlignment = Alignment.Center,
        ) {
            Icono(glifo, tinta.acento, Medidas.icono)
        }
        Text(
            text = etiqueta,
            style = Tipografia.secundario,
            color = tinta.textoPrincipal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // The counter is a preformatted string. An empty string still adds an empty line; only
        // null hides it.
        if (contador != null) {
            Text(
                text = contador,
                style = Tipografia.cifra,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
        }
    }
}

// Segmented selector: one tappable tab per option, with the chosen
// tab highlighted and described to accessibility services.
@Composable
fun ControlSegmentado(
    opciones: List<String>,
    seleccionada: Int,
    onElegir: (Int) -> Unit,
    modifier: Modifier = Modifier,
    descripcionDe: ((Int) -> String?)? = null,
) {
    // The tabs use the same radioBase shape as the glass container, so the corners of the
    // highlighted tab match the outer ones.
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioBase)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .vidrio(Elevacion.APOYADA, forma, Medidas.radioBase)
            .padding(Medidas.aireMini),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        // Each option gets an equal-width tab through weight(1f). With options A, B and C and
        // seleccionada 1, only B gets the fill, light edge and accent border. An index outside 0
        // until opciones.size highlights no tab.
        opciones.forEachIndexed { i, etiqueta ->
            val activa = i == seleccionada
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Medidas.objetivo)
                    .clip(forma)
                    .then(
                        if (activa) Modifier
                            .background(tinta.superficieAlta)
                            .filoDeLuz(tinta.luz, Medidas.radioBase)
                            .bordeDeAcento(forma, Medidas.radioBase)
                        else Modifier,
                    )
                    .clickable { onElegir(i) }
                    .semantics(mergeDescendants = false) {
                        // A tap calls onElegir(i) even for the tab already chosen. The selection
                        // lives with the caller, which must pass the new index back as
                        // seleccionada. Indexes for which descripcionDe returns null fall back to
                        // their label.
                        selected = activa
                        role = Role.Tab
                        contentDescription = descripcionDe?.invoke(i) ?: etiqueta
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    etiqueta,
                    style = Tipografia.etiqueta,
                    color = if (activa) tinta.textoPrincipal else tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The chip is pill-shaped. When selected it has a solid accent fill; otherwise it has a
 * superficieAlta fill with a bordeFuerte outline. The caller owns seleccionado and flips it in
 * onClick.
 */
@Composable
fun Chip(
    texto: String,
    seleccionado: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    descripcion: String? = null,
) {
    val tinta = LocalTinta.current
    val shape = RoundedCornerShape(Medidas.radioPildora)
    val interaction = remember { MutableInteractionSource() }
    // The semantics block is remembered per habilitado, descripcion and seleccionado, so a new
    // lambda is built only when one of them changes. stateDescription announces one of the two
    // constants above.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(habilitado, descripcion, seleccionado) {
        {
            if (!habilitado) disabled()
            if (descripcion != null) contentDescription = descripcion
            stateDescription = if (seleccionado) SELECCIONADO else SIN_SELECCIONAR
        }
    }
    // Disabled wins over selection. A disabled selected chip keeps its accent fill, but its text
    // turns apagado.
    val colorTexto =
        if (!habilitado) tinta.apagado
        else if (seleccionado) tinta.sobreAcento
        else tinta.textoPrincipal

    // selectable supplies the click, the selected state and the default indication with the shared
    // interaction source. The extra semantics block adds the description and the spoken state on
    // top.
    Row(
        modifier = modifier
            .heightIn(min = Medidas.objetivo)
            .clip(shape)
            .then(if (seleccionado) Modifier.background(tinta.acento) else Modifier.background(tinta.superficieAlta))
            .then(if (!seleccionado) Modifier.border(Medidas.hairline, tinta.bordeFuerte, shape) else Modifier)
            .selectable(
                selected = seleccionado,
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = habilitado,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = Medidas.aireMedio, vertical = Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = texto,
            color = colorTexto,
            maxLines = 1,
            style = Tipografia.etiqueta,
        )
    }
}

/**
 * A row of chips with an optional small caption in front. The caller places the chips in an inner
 * row that keeps its own airePequeno spacing.
 */
@Composable
fun GrupoDeChips(
    etiqueta: String?,
    modifier: Modifier = Modifier,
    contenido: @Composable RowScope.() -> Unit,
) {
    val tinta = LocalTinta.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null etiqueta only the inner row is drawn. spacedBy adds space only between
        // children, so no leading gap appears.
        if (etiqueta != null) {
            Text(
                text = etiqueta,
                color = tinta.textoSecundario,
                maxLines = 1,
                style = Tipografia.mini,
            )
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically,
            content = contenido,
        )
    }
}

/** Etiqueta compacta (estado, un dato). Si [conPunto], añade un punto de tinte. */
@Composable
fun Pastilla(
    texto: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoSecundario,
    conPunto: Boolean = false,
) {
    // The background is superficieAlta whatever color is given; color only tints the dot and the
    // text.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioPildora))
            .background(LocalTinta.current.superficieAlta)
            .padding(horizontal = Medidas.aire, vertical = 5.dp)
            // Un único nodo con su texto para el lector de pantalla, no el punto y el texto
            // por separado.
            .clearAndSetSemantics { contentDescription = texto },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (conPunto) {
            // The status dot is a 7.dp square clipped with the pill radius and filled with color.
            Box(
                Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(color),
            )
        }
        Text(
            texto,
            style = Tipografia.mini,
            color = color,
            maxLines = 1,
        )
    }
}

/** Etiqueta del tono musical, sobre la superficie alta y en una sola línea. */
@Composable
fun PastillaDeTono(tono: String, modifier: Modifier = Modifier) {
    // Compared with Pastilla, this uses the smaller radioPequeno radius and tighter padding. It
    // adds no dot and no semantics of its own, so the tone is read as plain text.
    Text(
        tono,
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioPequeno))
            .background(LocalTinta.current.superficieAlta)
            .padding(horizontal = Medidas.airePequeno, vertical = 3.dp),
        style = Tipografia.cifra,
        color = LocalTinta.current.textoPrincipal,
        maxLines = 1,
    )
}

/** Color con el que teñir el punto de una pastilla de estado, según su [TonoDeEstado]. */
@Composable
fun colorDeEstado(tono: TonoDeEstado): Color {
    // The when is an expression over the enum, so it must stay exhaustive. Adding a TonoDeEstado
    // value fails to compile until that value gets a color here.
    val tinta = LocalTinta.current
    return when (tono) {
        TonoDeEstado.NEUTRO -> tinta.textoSecundario
        TonoDeEstado.BIEN -> tinta.progreso
        TonoDeEstado.BORRADOR -> tinta.aviso
        TonoDeEstado.PROBLEMA -> tinta.peligroTexto
    }
}

/** Variante de [Pastilla] con punto de color: la etiqueta reutilizable de "este es el estado". */
@Composable
fun PastillaDeEstado(
    texto: String,
    estado: TonoDeEstado = TonoDeEstado.NEUTRO,
    modifier: Modifier = Modifier,
) {
    // The dot is forced on, and the status color tints both the dot and the text.
    Pastilla(texto, modifier, color = colorDeEstado(estado), conPunto = true)
}

/** Estilo del valor de un campo según su protagonismo. */
@Composable
private fun estiloDeValor(campo: ValorDeCampo): TextStyle = when (campo) {
    // Campo and CampoDeSeleccion both use this, so the two field kinds render a given ValorDeCampo
    // with the same style. The when must cover every enum value.
    ValorDeCampo.CORRIENTE -> Tipografia.cuerpo
    ValorDeCampo.CIFRA -> Tipografia.cifraMedia
    ValorDeCampo.PROTAGONISTA -> Tipografia.titulo
}

/** Rótulo pequeño sobre un campo, en una línea y recortado con puntos suspensivos. */
@Composable
private fun RotuloDeCampo(texto: String, esError: Boolean, modifier: Modifier = Modifier) {
    // esError only switches the color to peligroTexto. The one call in CampoDeSeleccion passes
    // false.
    Text(
        texto,
        modifier = modifier,
        style = Tipografia.mini,
        color = if (esError) LocalTinta.current.peligroTexto else LocalTinta.current.textoSecundario,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// Builds the modifier for a value field; the border switches to the danger color on error.
@Composable
private fun Modifier.huecoDeValor(esError: Boolean = false): Modifier {
    // This must be composable because it reads LocalTinta. The clip and the border share the
    // radioCampo radius, so the border follows the clipped corners. The default esError lets
    // CampoDeSeleccion call it with no argument.
    val tinta = LocalTinta.current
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
    // The field is stateless. valor is shown as given and each accepted edit goes to onValor, so
    // the caller must store it and pass it back.
    val tinta = LocalTinta.current
    val estiloValor = estiloDeValor(valorDe)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
        // The label turns to the danger color whenever error is non-null, matching the field
        // border and the message below.
        RotuloDeCampo(etiqueta, error != null)
        Row(
            Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // marca is drawn before the text field, which takes the remaining width through
            // weight(1f). The container and indicator colors are transparent, so the visible box
            // comes from huecoDeValor.
            marca?.invoke()
            // soloNumeros only requests the numeric keyboard. The length check in onValueChange is
            // the only test applied to input.
            val muted = tinta.textoMuted
            // An edit longer than maxCaracteres is dropped whole, not truncated. With
            // maxCaracteres 5 and valor abcd, pasting xyz yields seven characters, so onValor is
            // not called and the field keeps abcd.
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
                modifier = Modifier.weight(1f).huecoDeValor(error != null)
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
        // error takes precedence over ayuda. When both are set, only the error is shown, in
        // peligroTexto, wrapping to at most three lines.
        val secundario = error ?: ayuda
        if (secundario != null) {
            Text(
                secundario,
                color = if (error != null) tinta.peligroTexto else tinta.textoSecundario,
                maxLines = 3,
                style = Tipografia.secundario,
            )
        }
        // The counter appears only when conContador is set and a real limit exists. With a
        // 3-character valor and maxCaracteres 10, it reads 3 de 10.
        if (conContador && maxCaracteres != Int.MAX_VALUE) {
            Text(
                "${valor.length} de $maxCaracteres",
                color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini,
            )
        }
    }
}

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
    // The field displays valor but never edits it. A tap only calls onAbrir, and the shown value
    // changes only when the caller passes a new one.
    val t = LocalTinta.current
    val claseValor = estiloDeValor(valorDe)
    // This is remembered per etiqueta, descripcion and valor. With etiqueta Tono and valor Re, the
    // default description is Tono: Re.
    val a11ySel = remember<SemanticsPropertyReceiver.() -> Unit>(etiqueta, descripcion, valor) {
        {
            role = Role.Button
            contentDescription = descripcion ?: "$etiqueta: $valor"
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        // The label never takes the error color here, because this field has no error state.
        RotuloDeCampo(etiqueta, esError = false)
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
            // vacio only dims the value text. A caller can pass a placeholder as valor and mark it
            // with vacio = true.
            Text(
                text = valor,
                style = claseValor,
                color = if (vacio) t.textoSecundario else t.textoPrincipal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // The chevron keeps its size at the end of the row because the value text takes the
            // weighted remainder and ellipsizes first.
            Icono(
                glifo = Glifo.CHEVRON_DERECHA,
                color = t.textoSecundario,
                tamano = Medidas.iconoPequeno,
            )
        }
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

// Search field: shows the placeholder while empty and a clear key once there is text.
@Composable
fun Buscador(
    valor: String,
    onValor: (String) -> Unit,
    modifier: Modifier = Modifier,
    marcador: String = "Buscar",
) {
    // Like Campo, this is stateless: the caller holds valor and receives every edit through
    // onValor.
    val c = LocalTinta.current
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
        // The placeholder and the text field are stacked in the same Box. The placeholder is drawn
        // only while valor is empty, underneath the field.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = Medidas.airePequeno),
        ) {
            if (valor.isEmpty()) {
                Text(marcador, color = c.textoMuted, maxLines = 1, style = Tipografia.cuerpo)
            }
            // The cursor brush is a gradient of two equal colors, which gives a solid accent
            // cursor.
            BasicTextField(
                value = valor,
                onValueChange = onValor,
                modifier = Modifier.fillMaxWidth(),
                textStyle = Tipografia.cuerpo.copy(color = c.textoPrincipal),
                singleLine = true,
                cursorBrush = Brush.verticalGradient(listOf(c.acento, c.acento)),
            )
        }
        // The clear key sends an empty string to onValor. Once the caller stores it, the key
        // disappears and the placeholder returns. Its 16.dp icon still sits in a full objetivo
        // target.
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
    // grande switches three things together: the key target, the icon size and the value style.
    val tinta = LocalTinta.current
    val objetivo = if (grande) Medidas.objetivoEscenario else Medidas.objetivo
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .background(tinta.superficieAlta)
            .padding(Medidas.aireMini),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spoken label includes etiqueta when there is one; with etiqueta Tempo this key reads
        // Bajar Tempo. puedeMenos disables the key, so the caller decides where the lower bound
        // lies.
        TeclaDeIcono(
            Glifo.MENOS,
            if (etiqueta != null) "Bajar $etiqueta" else "Bajar",
            onMenos,
            color = tinta.textoPrincipal,
            activa = puedeMenos,
            tamano = if (grande) Medidas.icono else Medidas.iconoPequeno,
            objetivo = objetivo,
        )
        // The minimum width of 48.dp keeps the two keys from moving closer when valor is short,
        // such as a single digit.
        Column(
            modifier = Modifier.widthIn(min = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (etiqueta != null) {
                Text(text = etiqueta, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini)
            }
            // Bottom alignment puts the smaller suffix on the same bottom edge as the value
            // figure.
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
        // This mirrors the lower key. puedeMas lets the caller stop increments at its upper bound.
        TeclaDeIcono(
            Glifo.MAS,
            if (etiqueta != null) "Subir $etiqueta" else "Subir",
            onMas,
            color = tinta.textoPrincipal,
            activa = puedeMas,
            tamano = if (grande) Medidas.icono else Medidas.iconoPequeno,
            objetivo = objetivo,
        )
    }
}

// ─────────────────────────────────────────────────────────────
//  Interruptor — solo el control, sin tarjeta
// ─────────────────────────────────────────────────────────────

/**
 * Una FILA interruptor, no una tarjeta: texto a la izquierda y, a la derecha,
 * el interruptor. Si no se da [descripcion], el interruptor se anuncia con el [titulo].
 */
@Composable
fun Interruptor(
    titulo: String,
    detalle: String?,
    encendido: Boolean,
    onCambio: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    descripcion: String = titulo,
) {
    // Only the Switch reacts to touch; the text column is not clickable, so a tap on the title
    // does not toggle. The caller owns encendido, and onCambio receives the requested new value.
    val t = LocalTinta.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Medidas.objetivoEscenario)
            .padding(vertical = Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        // The text column takes the weighted remainder, so the switch keeps its natural width. The
        // title wraps to at most two lines and the detail to three.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = titulo, style = Tipografia.cuerpoMedio, color = t.textoPrincipal, maxLines = 2)
            if (detalle != null)
                Text(text = detalle, style = Tipografia.secundario, color = t.textoSecundario, maxLines = 3)
        }
        // Checked colors use the accent, with sobreAcento for the thumb. Unchecked colors use the
        // high surface and the strong border of the tinta.
        Switch(
            checked = encendido,
            onCheckedChange = onCambio,
            colors = SwitchDefaults.colors(
                checkedThumbColor = t.sobreAcento,
                checkedTrackColor = t.acento,
                checkedBorderColor = t.acento,
                uncheckedThumbColor = t.textoSecundario,
                uncheckedTrackColor = t.superficieAlta,
                uncheckedBorderColor = t.bordeFuerte,
            ),
            modifier = Modifier.semantics { contentDescription = descripcion },
        )
    }
}

// ─────────────────────────────────────────────────────────────
//  Barra de cantidad
// ─────────────────────────────────────────────────────────────

/** Barra horizontal redondeada; [fraccion] se limita a 0..1. */
@Composable
fun BarraDeCantidad(
    fraccion: Float,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.progreso,
    alto: Dp = 6.dp,
) {
    val forma = RoundedCornerShape(Medidas.radioPildora)
    // The outer box is the track in superficieAlta, and the inner box is the fill, drawn from the
    // start edge.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(alto)
            .clip(forma)
            .background(LocalTinta.current.superficieAlta),
    ) {
        // The fill width is fraccion times the track width after clamping. For example, 0.25 gives
        // a quarter, 1.4 gives a full bar and -0.2 gives no visible fill.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraccion.coerceIn(0f, 1f))
                .height(alto)
                .clip(forma)
                .background(color),
        )
    }
}

/** Muestra de color con su leyenda en una sola línea. */
@Composable
fun LeyendaDeBarra(texto: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 10.dp rounded swatch of color, followed by the caption in secondary text.
        Box(
            Modifier.size(10.dp).clip(RoundedCornerShape(Medidas.radioPequeno)).background(color)
        )
        val tinta = LocalTinta.current
        Text(texto, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini)
    }
}

/** Línea fina de división. */
@Composable
fun Filo(modifier: Modifier = Modifier) {
    val tinta = LocalTinta.current
    // A full-width box of hairline height, filled with the border color.
    Box(modifier.fillMaxWidth().height(Medidas.hairline).background(tinta.borde))
}

/**
 * A vertical gap of the given height; Hueco below is its horizontal counterpart.
 */
@Composable
fun Aire(alto: Dp) = Spacer(Modifier.height(alto))

/**
 * A horizontal gap of the given width, used in this file between glyphs and text and before a
 * counter suffix.
 */
@Composable
fun Hueco(ancho: Dp) = Spacer(Modifier.width(ancho))

/** Fila de lista a ancho completo; clicable opcionalmente. */
@Composable
fun FilaDeLista(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    descripcion: String? = null,
    acciones: @Composable RowScope.() -> Unit = {},
    contenido: @Composable RowScope.() -> Unit
) {
    // The row is at least 56.dp tall and clipped to radioCampo, so the press feedback of a
    // clickable row stays rounded.
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .clip(RoundedCornerShape(Medidas.radioCampo))
    // descripcion applies only when onClick is set. A row without a click handler has no button
    // role and no description.
    val clicable = if (onClick != null) {
        Modifier.clickable(onClick = onClick).semantics {
            role = Role.Button
            if (descripcion != null) contentDescription = descripcion
        }
    } else Modifier
    Row(
        base
            .then(clicable)
            .padding(horizontal = Medidas.airePequeno, vertical = Medidas.airePequeno),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // acciones come after contenido. Unless contenido has a weighted child, the actions follow
        // it directly instead of sitting at the far edge.
        contenido()
        acciones()
    }
}

/** Un número grande con su etiqueta debajo: la cifra que se mira, y la palabra que la explica. */
@Composable
fun CifraConEtiqueta(
    numero: String,
    etiqueta: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoPrincipal,
) {
    val tinta = LocalTinta.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The number has no overflow setting, so it is clipped if it is too wide, while the label
        // below is ellipsized.
        Text(
            numero,
            style = Tipografia.cifraGrande,
            color = color,
            maxLines = 1,
        )
        Text(
            etiqueta,
            style = Tipografia.mini,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Un dato de contexto: etiqueta mini arriba, valor abajo. Por defecto el valor va en el color
 * principal; [color] lo cambia.
 */
@Composable
fun DatoDeContexto(
    etiqueta: String,
    valor: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoPrincipal,
) {
    val tinta = LocalTinta.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Both lines are single-line. The 1.dp spacing is tighter than CifraConEtiqueta's 2.dp,
        // which keeps label and value close as one unit.
        Text(etiqueta, style = Tipografia.mini, color = tinta.textoSecundario, maxLines = 1)
        Text(valor, style = Tipografia.cifra, color = color, maxLines = 1)
    }
}

/** Una línea de texto con la parte central resaltada en el color de acento. */
@Composable
fun TextoConAcento(antes: String, acento: String, despues: String, estilo: TextStyle, modifier: Modifier = Modifier) {
    val tinta = LocalTinta.current
    Text(
        buildAnnotatedString {
            withStyle(SpanStyle(color = tinta.textoPrincipal)) { append(antes) }
            withStyle(SpanStyle(color = tinta.acento)) { append(acento) }
            withStyle(SpanStyle(color = tinta.textoPrincipal)) { append(despues) }
        },
        modifier = modifier,
        maxLines = 1,
        style = estilo,
    )
}
