/*
 * Lays out the live stage for landscape screens with Compose: a header row, an optional context
 * and footer row, a musical timeline that takes the leftover height, and a fixed-height bottom row
 * of cards beside a control panel. The main composable measures the space left after its padding
 * and derives two breakpoints from it, compact below 300dp of height and narrow below 700dp of
 * width. These breakpoints pick the spacing, header height, panel width, upcoming count and the
 * header's share of the width. One LiveState is handed unchanged to every child, and user actions
 * only flow back out through the callbacks, which are forwarded without any handling here.
 */
package dev.selvadex.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.selvadex.application.live.LiveState
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.localTinta

/**
 * Escenario de directo en apaisado.
 *
 * Arriba, la cabecera con la identidad del tema y, a su lado, la banda de
 * anticipación o la tira de secciones. En medio, la línea de tiempo musical.
 * Abajo, las tarjetas actual y siguiente con los próximos y, a la derecha, el
 * panel de mando.
 */
@Composable
fun EscenarioDeLiveApaisado(
    live: LiveState,
    aviso: Aviso?,
    onAyudaEntendido: () -> Unit,
    onAyudaNoVolver: () -> Unit,
    onSalir: () -> Unit,
    onPlayPausa: () -> Unit,
    onDetener: () -> Unit,
    onReiniciar: () -> Unit,
    onSeccionAnterior: () -> Unit,
    onSeccionSiguiente: () -> Unit,
    onTemaAnterior: () -> Unit,
    onTemaSiguiente: () -> Unit,
    onRetocarTempo: (Int) -> Unit,
    onContinuarConcierto: () -> Unit,
    permiteDirigir: Boolean = true,
    evento: String? = null,
    contexto: (@Composable () -> Unit)? = null,
    pie: (@Composable () -> Unit)? = null,
    descripcionDeSalir: String = "Volver al repertorio",
    sinMargenesDelSistema: Boolean = false,
) {
    // BoxWithConstraints reports maxWidth and maxHeight after the padding chosen just below, so
    // every breakpoint measures the space that is left once the system bars and margins are taken
    // out.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .then(
                if (sinMargenesDelSistema) {
                    // With sinMargenesDelSistema the bare Modifier adds nothing, so the stage
                    // reaches under the system bars and the caller has to handle the insets.
                    Modifier
                } else {
                    Modifier
                        .systemBarsPadding()
                        .padding(horizontal = Medidas.margen, vertical = Medidas.aireMini)
                },
            ),
    ) {
        // For example, a maxHeight of 280dp makes this true, which selects an aire of 4dp and a
        // cabecera of 52dp.
        val compacta = maxHeight < 300.dp

        val estrecha = maxWidth < 700.dp

        val aire = if (compacta) 4.dp else 6.dp

        // The same height is passed as altura to the anticipation band, so the band lines up with
        // the header row beside it.
        val cabecera = if (compacta) 52.dp else 60.dp

        // ancho del panel de mando: el 44 % del ancho disponible, entre 340 y 352 dp
        val panel = (maxWidth * 0.44f).coerceIn(340.dp, 352.dp)

        // desde 700dp de ancho caben cinco próximos; si no, cuatro
        val proximos = if (maxWidth >= 700.dp) 5 else 4

        // This is the header's weight in the top row, and the band or section strip gets 1 minus
        // this. A narrow screen splits the row 50/50, while a wider one splits it 46/54.
        val zonaActual = if (estrecha) 0.5f else 0.46f

        // la cabecera se compacta si falta alto o ancho
        val compactaCabecera = compacta || estrecha

        // The header and the bottom row have fixed heights, and the timeline takes weight(1f), so
        // a shorter screen shrinks the timeline first. At a compact 280dp with no context row, 52
        // + 4 + 4 + 138 = 198dp are fixed, which leaves 82dp for the timeline.
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(cabecera),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header gets compactaCabecera rather than compacta, so a screen that is tall
                // but narrow also gets the smaller header type and keys.
                CabeceraApaisada(
                    live,
                    compacta = compactaCabecera,
                    onSalir = onSalir,
                    onTemaAnterior = onTemaAnterior,
                    onTemaSiguiente = onTemaSiguiente,
                    Modifier.weight(zonaActual),
                    evento = evento,
                    descripcionDeSalir = descripcionDeSalir,
                    permiteDirigir = permiteDirigir,
                )

                Spacer(Modifier.width(Medidas.airePequeno))

                // con aviso pendiente, la banda de anticipación; si no, la tira de secciones
                Box(
                    Modifier
                        .weight(1f - zonaActual)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (aviso != null) {
                        // The band's action is wired to onPlayPausa, so acting on a pending notice
                        // runs the same callback as the transport's play/pause.
                        BandaDeAnticipacion(
                            live = live,
                            aviso = aviso,
                            onAvisar = onPlayPausa,
                            onAyudaEntendido = onAyudaEntendido,
                            onAyudaNoVolver = onAyudaNoVolver,
                            modifier = Modifier.fillMaxSize(),
                            altura = cabecera,
                            posicionado = true,
                            onContinuarConcierto = onContinuarConcierto,
                        )
                    } else {
                        // The section strip keeps a fixed 44dp height and the compact form on
                        // every screen size, no matter which breakpoints apply.
                        TiraDeSecciones(
                            live = live,
                            salto = true,
                            altura = 44.dp,
                            compacta = true,
                        )
                    }
                }
            }

            // fila de contexto y pie, solo si hay alguno de los dos
            if (contexto != null || pie != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 28.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The context box takes all the free width, which pushes the footer to the
                    // trailing edge at its natural width. When contexto is null, the empty box
                    // still holds that space.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) { contexto?.invoke() }
                    pie?.invoke()
                }
            }

            Aire(aire)

            // The timeline fills whatever height the fixed rows leave, but it never goes below
            // 64dp.
            TimelineMusical(
                live = live,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                6,
                esPublico = true,
            )

            Aire(aire)

            // abajo: tarjetas actual y siguiente con la tira de próximos a la
            // izquierda y el panel de mando a la derecha
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(138.dp),
            ) {
                // This column gets the row width left after the panel's fixed width and the
                // spacer, and the card row inside it gets the 138dp minus the 40dp upcoming strip
                // and the spacer.
                Column(Modifier.weight(1f).fillMaxHeight()) {
                        Row(Modifier.weight(1f).fillMaxWidth()) {
                            // The current card takes 55% and the next card 45%. Detail is shown on
                            // the current card only when the screen is not narrow.
                            TarjetaActual(live, Modifier.weight(0.55f).fillMaxHeight(), publico = true, detalle = !estrecha)
                            Spacer(Modifier.width(Medidas.airePequeno))
                            TarjetaSiguiente(live, Modifier.weight(0.45f).fillMaxHeight(), publico = true)
                        }
                        Spacer(Modifier.height(Medidas.airePequeno))
                        // The strip asks for five upcoming items from 700dp of width and four
                        // below that.
                        TiraDeProximos(live, Modifier.fillMaxWidth().height(40.dp), cantidad = proximos, publico = true)
                    }
                    Spacer(Modifier.width(Medidas.airePequeno))
                    // The panel's width was fixed earlier as 44% of maxWidth, coerced into
                    // 340–352dp. For example, 760dp gives 334.4dp, which is raised to 340dp.
                    PanelDeMandoApaisado(
                        live = live,
                        onPlayPausa = onPlayPausa,
                        onDetener = onDetener,
                        onReiniciar = onReiniciar,
                        modifier = Modifier.width(panel).fillMaxHeight(),
                        onSeccionAnterior = onSeccionAnterior,
                        onSeccionSiguiente = onSeccionSiguiente,
                        onRetocarTempo = onRetocarTempo,
                        permiteDirigir = permiteDirigir,
                    )
                }
            }
        }
}

/** Cabecera apaisada de una fila: atrás · identidad · cifras · navegación. */
@Composable
private fun CabeceraApaisada(
    live: LiveState,
    compacta: Boolean,
    onSalir: () -> Unit,
    onTemaAnterior: () -> Unit,
    onTemaSiguiente: () -> Unit,
    modifier: Modifier = Modifier,
    /** Nombre del evento; null lo oculta. */
    evento: String? = null,
    descripcionDeSalir: String = "Volver al repertorio",
    permiteDirigir: Boolean = true,
) {
    val tinta = localTinta.current
    // The kicker, the title and the figures each switch to smaller font sizes and line heights
    // together when compacta is true.
    val kicker = Tipografia.overline.copy(
        fontSize = if (compacta) 10.sp else 11.sp,
        lineHeight = if (compacta) 12.sp else 13.sp,
    )
    // Compact mode uses a different base style (titulo at 18sp), not just a smaller copy of
    // seccion at 22sp.
    val titulo = if (compacta) Tipografia.titulo.copy(fontSize = 18.sp, lineHeight = 22.sp)
                 else Tipografia.seccion.copy(fontSize = 22.sp, lineHeight = 28.sp)
    val numero = Tipografia.cifra.copy(
        fontSize = if (compacta) 11.sp else 13.sp,
        lineHeight = if (compacta) 14.sp else 16.sp,
    )
    Row(
        modifier.fillMaxHeight(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The back key shrinks from 48dp to 40dp in height, and its icon from 22dp to 20dp, when
        // the header is compact.
        TeclaDeIcono(
            Glifo.ATRAS,
            descripcionDeSalir,
            onSalir,
            tint = tinta.textoPrincipal,
            height = if (compacta) 40.dp else 48.dp,
            iconSize = if (compacta) 20.dp else 22.dp,
        )
        // The text column takes all the width not used by the back key and the navigation. Every
        // line in it is limited to one line with an ellipsis, so a long name never pushes the
        // navigation out of the row.
        Column(Modifier.weight(1f)) {
            // The event line only appears when a name is given, so without one the section label
            // becomes the top line.
            if (evento != null) {
                Text(
                    evento,
                    style = Tipografia.mini,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                etiquetaDeSeccion(live),
                style = kicker,
                color = tinta.acento,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                live.itemTitle,
                style = titulo,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            NotaDeLaSeccion(live)
            // tonalidad · tempo · compás en una sola fila
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The key, tempo and time signature use the effective values from LiveState, and
                // each figure is kept to a single line.
                Text(live.effectiveKey, style = numero, color = tinta.textoPrincipal, maxLines = 1)
                Punto()
                Text("${live.effectiveTempo} BPM", style = numero, color = tinta.textoPrincipal, maxLines = 1)
                Punto()
                Text(live.timeSignature.toString(), style = numero, color = tinta.textoPrincipal, maxLines = 1)
            }
        }
        // navegación entre temas, solo si hay más de uno
        if (live.itemCount > 1) {
            // When there is only one item, no navigation is drawn, and the text column takes its
            // width.
            NavegacionDeTema(live, true, onTemaAnterior, onTemaSiguiente, permiteDirigir)
        }
    }
}

/**
 * Panel de mando del apaisado: mando de tempo y transporte si se permite
 * dirigir; si no, solo el tempo y un aviso de que se sigue al director.
 */
@Composable
private fun PanelDeMandoApaisado(
    live: LiveState,
    onPlayPausa: () -> Unit,
    onDetener: () -> Unit,
    onReiniciar: () -> Unit,
    onSeccionAnterior: () -> Unit,
    onSeccionSiguiente: () -> Unit,
    onRetocarTempo: (Int) -> Unit,
    permiteDirigir: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val tinta = localTinta.current
    // For example, a font scale of 1.3 makes this false. That value reaches the transport as
    // fuenteNormal so it can adapt to large system text.
    val escalaNormal = LocalDensity.current.fontScale < 1.25f

    // Clipping comes before background so the surface colour follows the rounded corners, and the
    // padding applied after them insets the content inside that surface.
    Column(
        modifier
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(horizontal = Medidas.aireMini, vertical = 2.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both branches show the tempo. Only the directing branch lets the user change it, and
        // only that branch shows the transport controls.
        if (permiteDirigir) {
            MandoDeTempo(live.effectiveTempo, onRetocarTempo, expandido = true)
            Transporte(
                live, onPlayPausa, onDetener, onReiniciar,
                onSeccionAnterior, onSeccionSiguiente, fuenteNormal = escalaNormal,
            )
        } else {
            // sin dirigir, solo se muestra el tempo
            Text(
                "${live.effectiveTempo} BPM",
                style = Tipografia.cifra,
                color = tinta.textoPrincipal,
                maxLines = 1,
            )
            Spacer(Modifier.height(Medidas.airePequeno))
            // In place of the controls, a compact pill tells the user that playback follows the
            // director.
            Pastilla("Sigue al director", color = tinta.textoSecundario, compacta = true)
        }
    }
}
