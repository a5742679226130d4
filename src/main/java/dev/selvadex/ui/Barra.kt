/*
 * Builds the shared screen chrome in Compose: a titled header with an optional back key and
 * trailing actions, a header with an avatar and a centred logo, and area navigation as either a
 * bottom pill or a vertical side rail. Both navigation forms walk Area.entries in the same order
 * and mark the entry equal to actual as selected. They return the tapped Area through onIr, so the
 * caller holds the current area and recomposes with the new value. esApaisado lets a caller choose
 * the rail over the pill, and AireFinal pads the end of scrolling content by the fixed height
 * reserved for the bottom bar.
 */
package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Aire extra bajo el contenido para que la barra inferior no lo tape. */
val AireDeBarraInferior = 88.dp

/** True si la pantalla es apaisada. No es estado: se calcula en cada render. */
@Composable
fun esApaisado(): Boolean {
    // Reading LocalConfiguration makes any caller recompose when the configuration changes, for
    // example on rotation.
    val c = LocalConfiguration.current
    // The comparison is strict: 800 by 400 dp gives true, but a square 600 by 600 dp window counts
    // as not landscape.
    return c.screenWidthDp > c.screenHeightDp
}

/**
 * Barra de pantalla: botón de volver opcional, título con un detalle
 * opcional debajo y, al final, las acciones.
 */
@Composable
fun BarraDePantalla(
    titulo: String,
    modifier: Modifier = Modifier,
    detalle: String? = null,
    onVolver: (() -> Unit)? = null,
    acciones: @Composable () -> Unit = {},
) {
    val tinta = LocalTinta.current

    // The caller's modifier is applied first, and halo comes before the padding, so halo gets the
    // full-width bounds rather than the padded inner area.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .halo(fraccionDelAncho = 1.1f)
            .padding(horizontal = Medidas.margen, vertical = Medidas.airePequeno)
            ,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back key is composed only when a callback is given; without one, the title starts
        // right after the horizontal margin.
        if (onVolver != null) {
            TeclaDeIcono(
                glifo = Glifo.ATRAS,
                onClick = onVolver,
                descripcion = "Volver",
            )
        }
        // Weight 1 gives the title column all the width left after the back key and the actions,
        // which keeps the actions at the end and makes long titles ellipsize instead of pushing
        // them off.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                titulo,
                style = Tipografia.pantalla,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // A null detail adds no second line, so the bar is shorter when no detail is given.
            if (detalle != null) {
                Text(
                    detalle,
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Whatever the actions emit becomes direct children of the row, so several actions get the
        // same small gap as the other children.
        acciones()
    }
}

/**
 * Barra con avatar. Izquierda: la inicial en círculo (o el glifo de ajustes
 * si no hay inicial); tocarla abre Ajustes. Centro: el logo. Derecha,
 * opcional: la sesión en red.
 */
@Composable
fun BarraConAvatar(
    inicial: String?,
    modifier: Modifier = Modifier,
    onAvatar: () -> Unit,
    onRed: (() -> Unit)? = null,
    descripcionDeRed: String = "Sesión en red",
) {
    val tinta = LocalTinta.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Medidas.margen, vertical = Medidas.airePequeno),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background and clickable, so both the fill and the touch ripple take
        // the rounded pill shape.
        Box(
            modifier = Modifier
                .size(Medidas.objetivo)
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(tinta.acentoSuave)
                .clickable(onClick = onAvatar)
                .clearAndSetSemantics {
                    // clearAndSetSemantics drops the inner text or icon from accessibility, so the
                    // box is announced once, as a button with this fixed label, whatever it shows.
                    contentDescription = "Ajustes y tu nombre"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // With a null initial, the settings glyph takes its place, so the avatar target never
            // shows up empty.
            if (inicial != null) {
                Text(
                    text = inicial,
                    style = Tipografia.titulo,
                    color = tinta.acento,
                    maxLines = 1,
                )
            } else {
                Icono(glifo = Glifo.AJUSTES, color = tinta.acento,
                    tamano = Medidas.iconoPequeno)
            }
        }

        // El weight centra el logo en el hueco que queda entre los extremos.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            // The logo text is split into a plain part and an accented part, with nothing after
            // it.
            TextoConAcento(
                antes = "Oby",
                acento = "Structure",
                despues = "",
                estilo = Tipografia.titulo,
            )
        }
        // Without this key, a spacer as wide as the avatar takes its place, so the logo stays
        // centred on the screen rather than between the avatar and the right margin.
        if (onRed != null) {
            TeclaDeIcono(
                glifo = Glifo.RED,
                onClick = onRed,
                descripcion = descripcionDeRed,
                color = tinta.textoSecundario,
            )
        } else {
            // Medidas.objetivo is also the avatar's size, and that equal size is what balances the
            // two sides around the weighted logo box.
            Spacer(Modifier.width(Medidas.objetivo))
        }
    }
}

/**
 * Barra inferior de áreas: una píldora de cristal con un destino por área.
 *
 * @param reservarInsetDelSistema si la barra ha de esquivar la barra de
 * navegación del propio sistema. Por defecto `true`.
 */
@Composable
fun BarraInferior(
    actual: Area,
    onIr: (Area) -> Unit,
    modifier: Modifier = Modifier,
    reservarInsetDelSistema: Boolean = true,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioPildora)
    // The side and bottom margins go on first, and the navigation-bar inset, when reserved, is
    // added inside them, so the total bottom gap is the margin plus the inset height.
    val marco = modifier
        .fillMaxWidth()
        .padding(horizontal = Medidas.aire)
        .padding(bottom = Medidas.aire)
    // Passing false leaves only the fixed margins, so the pill can overlap the system navigation
    // bar unless something around it pads for that bar.
    val sinRecorte = if (reservarInsetDelSistema) marco.navigationBarsPadding() else marco
    Box(
        modifier = sinRecorte,
        contentAlignment = Alignment.TopStart,
    ) {

    // Order matters here: clip before background and border keeps the fill inside the rounded
    // outline, and the inner padding comes last so the destinations sit inside the frame.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(forma)
            .background(tinta.superficieAlta)
            .border(Medidas.hairline, tinta.borde, forma)
            .filoDeLuz(color = tinta.luz, radio = Medidas.radioPildora)
            .padding(Medidas.aireMini),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each destination takes an equal weighted share of the pill; with four areas, for
        // example, each gets a quarter of the width left after the gaps.
        for (area in Area.entries) {
            val activa = area == actual
            // The lambda captures this iteration's area, so each tap reports its own destination.
            DestinoDeBarra(area, activa, { onIr(area) })
        }
    }
    }
}

/** Destino de la barra inferior: icono y etiqueta; el activo lleva fondo de acento suave. */
@Composable
private fun RowScope.DestinoDeBarra(
    area: Area, activa: Boolean, onClick: () -> Unit,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioPildora)
    // This is declared on RowScope so it can use weight inside the bar's row, and its minimum
    // height is the touch target plus 4 dp, so the row can grow taller but never shorter.
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = Medidas.objetivo + 4.dp)
            .clip(forma)
            .then(if (activa) Modifier.background(tinta.acentoSuave) else Modifier)
            .clickable(onClick = onClick)
            .semantics {
                // The selected state together with the tab role lets accessibility services report
                // which area is current.
                selected = activa
                role = Role.Tab
                contentDescription = area.descripcion
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The icon and the label share one colour rule: accent when active, secondary text
            // colour otherwise.
            Icono(
                glifo = area.glifo,
                color = if (activa) tinta.acento else tinta.textoSecundario,
                tamano = Medidas.iconoPequeno,
            )
            Text(
                text = area.etiqueta,
                color = if (activa) tinta.acento else tinta.textoSecundario,
                style = Tipografia.mini,
                maxLines = 1,
            )
        }
    }
}

/**
 * Riel lateral, equivalente a [BarraInferior] pero vertical, para apaisado.
 * Mismo idioma de cristal (fondo `superficieAlta` + borde `borde`).
 */
@Composable
fun RielLateral(
    actual: Area,
    onIr: (Area) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    // The rail uses the sheet radius rather than the pill radius of the bottom bar, for both its
    // panel and its destinations.
    val forma = RoundedCornerShape(Medidas.radioHoja)
    // Unlike the bottom bar, the rail always pads for both the status-bar and navigation-bar
    // insets, and because those come after the fixed padding, they add to it.
    Column(
        modifier = modifier
            .width(Medidas.anchoRiel)
            .padding(vertical = Medidas.aire)
            .padding(end = Medidas.aire)
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // fillMaxHeight makes the panel span the whole rail, while spacedBy with CenterVertically
        // packs the destinations as one group in the vertical middle with fixed gaps.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .clip(forma)
                .background(tinta.superficieAlta)
                .border(Medidas.hairline, tinta.borde, forma)
                .filoDeLuz(color = tinta.luz, radio = Medidas.radioHoja)
                .padding(Medidas.aireMini),
            verticalArrangement = Arrangement.spacedBy(Medidas.aireMini, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            for (area in Area.entries) {
                val activa = area == actual
                // Each destination is a fixed square of objetivoEscenario, so a long label is cut
                // to one line with an ellipsis rather than widening the square.
                Column(
                    modifier = Modifier
                        .size(Medidas.objetivoEscenario)
                        .clip(forma)
                        // Fondo del pill sólo cuando activo.
                        .then(if (activa) Modifier.background(tinta.acentoSuave) else Modifier)
                        .clickable { onIr(area) }
                        .semantics {
                            selected = activa
                            role = Role.Tab
                            contentDescription = area.descripcion
                        },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icono(
                        glifo = area.glifo,
                        color = if (activa) tinta.acento else tinta.textoSecundario,
                        tamano = Medidas.icono,
                    )
                    Text(
                        text = area.etiqueta,
                        color = if (activa) tinta.acento else tinta.textoSecundario,
                        style = Tipografia.mini,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Separador del último contenido, para que la barra no tape la cola del scroll. */
@Composable
fun AireFinal() {
    // This uses the same fixed height the bottom bar reserves, so the last item of a scroll can be
    // brought up above the bar.
    Espaciador(AireDeBarraInferior)
}

@Composable
private fun Espaciador(alto: Dp) {
    // Zero width means it adds only vertical space in a column and takes no horizontal room in a
    // row.
    Spacer(Modifier.size(0.dp, alto))
}
