/*
 * Renders the live-performance screen from the view model's state flow and keeps the device screen
 * awake while there is sound or a pre-count. The root picks one of three views: a loading panel, a
 * no-concert panel, or the stage. The stage switches layout by orientation. Portrait hands
 * everything to SuperficieDeDirecto, while landscape assembles the header, the execution surface,
 * the data, the anticipation band and the transport itself. avisoDe picks the single notice both
 * layouts show. A stop-confirmation dialog, driven by local state, is drawn over the whole screen.
 */
package dev.selvadex.feature.live

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.LivePreCount
import dev.selvadex.timing.clock.PlaybackState
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.TintaEscenario
import dev.selvadex.ui.Tipografia

/** Fracción del alto disponible que ocupa el cifrado en vertical. */
private const val FRACCION_VERTICAL = 0.42f

/** Pantalla de ejecución en directo. */
@Composable
fun LiveScreen(
    viewModel: LiveViewModel,
    onBack: () -> Unit,
) {
    // Collection only runs while the lifecycle is at least STARTED, so a backgrounded screen stops
    // recomposing from the flow.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val live = uiState.live
    // Tapping "understood" only flips this local flag and hides the hint for as long as this
    // composition lives. "Don't show again" goes through dismissHintForever instead, and it comes
    // back through uiState.dismissedHints.
    var ayudaEntendida by remember { mutableStateOf(false) }
    // Set by the stage's onDetener callback and read further down to show the confirmation dialog.
    var confirmarDetener by remember { mutableStateOf(false) }
    val view = LocalView.current

    // Mientras haya sonido o pre-cuento, la pantalla no se apaga.
    val keepOn = (live?.isPlaying == true) || (live?.preCount != null)
    // Keyed on keepOn, so each change disposes the previous effect before the new value is
    // applied. Leaving the screen also runs onDispose, which releases the flag. Example: sound
    // stops with no pre-count, so keepOn turns false, the old effect clears the flag and the new
    // one sets it to false.
    DisposableEffect(view, keepOn) {
        view.keepScreenOn = keepOn
        onDispose { view.keepScreenOn = false }
    }

    // La ayuda de «solo local» se muestra mientras la ayuda esté activa y no se haya descartado.
    val ayuda =
        remember(uiState.helpEnabled, uiState.dismissedHints) {
            // The hint text is null when help is off or the key was dismissed for good, and also
            // when ContextualHelp has no hint for the key. The remember keys mean this is
            // recomputed only when one of those two fields changes.
            if (!uiState.helpEnabled || "live.localOnly" in uiState.dismissedHints) {
                null
            } else {
                ContextualHelp.hint("live.localOnly")?.text
            }
        }

    // Every descendant that reads LocalTinta gets TintaEscenario. The background uses the same
    // palette directly.
    CompositionLocalProvider(LocalTinta provides TintaEscenario) {
        Box(
            Modifier
                .fillMaxSize()
                .background(TintaEscenario.fondo),
        ) {
            // Order matters: isLoading is checked first, so a null live during loading shows the
            // waiting panel, not the error.
            when {
                uiState.isLoading ->
                    EstadoDeEspera(
                        titulo = "Preparando el concierto",
                        detalle = "El repertorio se lee entero antes de empezar.",
                    )

                // In the else branch below, live is smart-cast to non-null. There, ayuda is passed
                // only while ayudaEntendida is false, so after "understood" the stage gets null
                // even though the hint is still undismissed in uiState.
                live == null ->
                    EstadoSinConcierto(
                        mensaje = uiState.error ?: "No se pudo abrir el concierto.",
                        onVolver = onBack,
                    )

                else ->
                    Escenario(
                        uiState = uiState,
                        live = live,
                        ayuda = ayudaEntendida.takeIf { entendido -> !entendido }?.let { ayuda },
                        onAyudaEntendido = { ayudaEntendida = true },
                        onAyudaNoVolver = { viewModel.dismissHintForever("live.localOnly") },
                        onDetener = { confirmarDetener = true },
                        onBack = onBack,
                        model = viewModel,
                    )
            }
        }
    }

    // Drawn outside the CompositionLocalProvider, so it reads whatever LocalTinta the caller
    // provides. Each of its three actions clears the flag before stopping or navigating, so the
    // dialog never stays open.
    if (confirmarDetener) {
        Confirmacion(
            titulo = "¿Detener la ejecución?",
            detalle = "La posición vuelve al principio de este tema y no se puede deshacer.",
            confirmar = "Detener",
            onConfirmar = {
                confirmarDetener = false
                viewModel.stop()
            },
            onCancelar = { confirmarDetener = false },
            peligrosa = true,
            tercera = "Volver al repertorio",
            onTercera = {
                confirmarDetener = false
                onBack()
            },
        )
    }
}

/**
 * Applies system-bar padding and margins, then chooses the layout from the current configuration.
 * Because LocalConfiguration is read here, a change of orientation recomposes into the other
 * layout.
 */
@Composable
private fun Escenario(
    uiState: LiveUiState,
    live: LiveState,
    ayuda: String?,
    onAyudaEntendido: () -> Unit,
    onAyudaNoVolver: () -> Unit,
    onDetener: () -> Unit,
    onBack: () -> Unit,
    model: LiveViewModel,
) {
    val orientacion = LocalConfiguration.current.orientation

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = Medidas.margen, vertical = Medidas.aireMini),
    ) {
        // Only ORIENTATION_LANDSCAPE selects the split layout; any other orientation value falls
        // through to the portrait surface.
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            EscenarioApaisado(
                uiState = uiState,
                live = live,
                ayuda = ayuda,
                onAyudaEntendido = onAyudaEntendido,
                onAyudaNoVolver = onAyudaNoVolver,
                onDetener = onDetener,
                onBack = onBack,
                model = model,
            )
        } else {
            // Portrait delegates every control to SuperficieDeDirecto as view-model method
            // references. It also allows directing and gets the same notice that avisoDe computes
            // for landscape.
            SuperficieDeDirecto(
                live = live,
                evento = uiState.title,
                permiteDirigir = true,
                onSalir = onBack,
                onPlayPausa = model::playPause,
                onDetener = onDetener,
                onReiniciar = model::restartSection,
                onSeccionAnterior = model::previousSection,
                onSeccionSiguiente = model::nextSection,
                onTemaAnterior = model::previousItem,
                onTemaSiguiente = model::nextItem,
                onRetocarTempo = model::nudgeTempo,
                avisoDeLaEjecucion = avisoDe(live, ayuda),
                onAyudaEntendido = onAyudaEntendido,
                onAyudaNoVolver = onAyudaNoVolver,
                onContinuarConcierto = model::continuarConcierto,
            )
        }
    }
}

/**
 * Declared on ColumnScope so that Modifier.weight(1f) on the second Row takes the height left in
 * Escenario's Column after the header row and the spacer.
 */
@Composable
private fun ColumnScope.EscenarioApaisado(
    uiState: LiveUiState,
    live: LiveState,
    ayuda: String?,
    onAyudaEntendido: () -> Unit,
    onAyudaNoVolver: () -> Unit,
    onDetener: () -> Unit,
    onBack: () -> Unit,
    model: LiveViewModel,
) {
    val tinta = LocalTinta.current

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The header takes the full row width through weight(1f) and runs in compact mode. Its
        // detail slot shows the current section on one line instead of a separate block.
        Cabecera(
            live = live,
            evento = uiState.title,
            onVolver = onBack,
            onTemaAnterior = model::previousItem,
            onTemaSiguiente = model::nextItem,
            modifier = Modifier.weight(1f),
            compacta = true,
            detalle = { SeccionEnUnaLinea(live) },
        )
    }
    Aire(alto = Medidas.airePequeno)
    Row(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMedio),
        verticalAlignment = Alignment.Top,
    ) {
        // The left half measures itself, and its maxHeight and maxWidth become the surface's
        // available height and cipher width. The cipher fraction is derived from that same
        // maxHeight.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            SuperficieDeEjecucion(
                live = live,
                altoDisponible = maxHeight,
                altoDePulsos = Medidas.celdaDePulso,
                cuenta = live.preCount,
                anchoDeCifrado = maxWidth,
                fraccionDelCifrado = fraccionDelCifradoApaisado(maxHeight),
            )
        }
        // The right half stacks the data on top, the anticipation band filling the leftover
        // height, and the transport at the bottom.
        Column(Modifier.weight(1f).fillMaxHeight()) {
            DatosDeLaEjecucion(
                live = live,
                onTempo = model::nudgeTempo,
            )
            Aire(alto = Medidas.aireMini)
            // The band receives this box's maxHeight as altura, which is the space left between
            // the data and the transport after both spacers.
            BoxWithConstraints(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                BandaDeAnticipacion(
                    live = live,
                    aviso = avisoDe(live, ayuda),
                    onPlayPausa = model::playPause,
                    onContinuarConcierto = model::continuarConcierto,
                    onAyudaEntendido = onAyudaEntendido,
                    onAyudaNoVolver = onAyudaNoVolver,
                    modifier = Modifier.fillMaxWidth(),
                    altura = maxHeight,
                )
            }
            Aire(alto = Medidas.aireMini)
            Transporte(
                live = live,
                onPlayPausa = model::playPause,
                onDetener = onDetener,
                onReiniciar = model::restartSection,
                onSeccionAnterior = model::previousSection,
                onSeccionSiguiente = model::nextSection,
            )
        }
    }
}

/** Elige el aviso que acompaña a la ejecución: guía, espera o ayuda, por ese orden. */
private fun avisoDe(
    live: LiveState,
    ayuda: String?,
): Aviso? {
    val espera = live.esperaEntreElementos
    // Parado a la espera del director.
    val esperandoDirector =
        live.playback == PlaybackState.WAITING_FOR_DIRECTOR &&
            !live.isPlaying
    // Precedence, traced: a cue wins even while waiting for the director, giving Guia. Waiting
    // with esperaEntreElementos gives EsperaDeConcierto, and waiting without it gives Espera. A
    // finished concert suppresses the help. Help appears only when not playing, so paused with
    // ayuda "x" gives Ayuda("x") and playing gives null.
    return when {
        // A cue whose display is null still yields Guia, with empty text, instead of falling
        // through to the later cases.
        live.cue != null -> Aviso.Guia(live.cue?.display.orEmpty())
        espera != null && esperandoDirector -> Aviso.EsperaDeConcierto(espera)
        esperandoDirector -> Aviso.Espera
        live.isFinished -> null
        ayuda != null && !live.isPlaying -> Aviso.Ayuda(ayuda)
        else -> null
    }
}

/** Pie del escenario con el texto de ayuda, si lo hay. */
@Composable
internal fun PieDeDirecto(onAyuda: String?) {
    val tinta = LocalTinta.current

    // The row keeps the height Medidas.objetivo even when onAyuda is null, so the area stays the
    // same size with or without text.
    Row(
        Modifier.fillMaxWidth().height(Medidas.objetivo),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        onAyuda?.let {
            Text(
                text = it,
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
        }
    }
}

/** Superficie de ejecución: el cifrado arriba y los pulsos o la cuenta previa debajo. */
@Composable
fun SuperficieDeEjecucion(
    live: LiveState,
    altoDisponible: Dp,
    altoDePulsos: Dp? = null,
    cuenta: LivePreCount? = null,
    // Ancho para el cifrado; por defecto, el del contenedor.
    anchoDeCifrado: Dp? = null,
    // Fracción del alto disponible para el cifrado.
    fraccionDelCifrado: Float = FRACCION_VERTICAL,
    // Muestra la jerarquía de cifrados en lugar de uno solo.
    jerarquia: Boolean = false,
    cuandoEntra: String? = null,
) {
    val tinta = LocalTinta.current
    // When no pulse height is given, the shared pulse-cell size is used for both the pulse row and
    // the count row.
    val radioCelda = altoDePulsos ?: Medidas.celdaDePulso

    // Alto del cifrado: la fracción pedida, nunca menos del 35 % del alto ni de 96 dp.
    val altoCifrado =
        (altoDisponible * fraccionDelCifrado)
            .coerceAtLeast(altoDisponible * 0.35f)
            .coerceAtLeast(96.dp)

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Without an explicit width, the cipher uses the width measured by this
        // BoxWithConstraints.
        val anchoCifrado = anchoDeCifrado ?: maxWidth

        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Both branches take weight(1f), so the pulse or count row at the bottom keeps its own
            // height and the cipher area absorbs the rest.
            if (jerarquia) {
                JerarquiaDeCifrados(
                    live,
                    Modifier.weight(1f).fillMaxWidth(),
                    cuandoEntra,
                    Modifier,
                )
            } else {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // altoDeRaiz is altoCifrado. Example at 300dp with 0.42: 126dp beats 105dp (35
                    // %) and 96dp, so 126dp. At 200dp: 84dp beats 70dp but not 96dp, so 96dp.
                    // Nothing caps it at altoDisponible. The width passed is the cipher width
                    // minus Medidas.aire.
                    Cifrado(
                        live = live,
                        altoDeRaiz = altoCifrado,
                        anchoDisponible = anchoCifrado - Medidas.aire,
                        color = tinta.textoPrincipal,
                    )
                }
            }

            // let returns Unit, which is never null, so the Elvis branch runs only when cuenta is
            // null. A pre-count therefore always replaces the pulses.
            cuenta?.let {
                FilaDeCuenta(it, radioCelda, Modifier.fillMaxWidth())
            } ?: FilaDePulsos(
                live = live,
                alto = radioCelda,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/** Fracción del alto para el cifrado en apaisado: lo que queda tras los pulsos y el aire, al 94 %. */
private fun fraccionDelCifradoApaisado(altoDisponible: Dp): Float {
    // Subtracts the pulse row and spacer from the full height. If those two added up to 60dp, then
    // 400dp gives 340 × 0.94 / 400 ≈ 0.80.
    val altoReal = altoDisponible - Medidas.celdaDePulso - Medidas.aire
    // The divisor is at least 1 so a zero height cannot divide by zero. Clamping to
    // [FRACCION_VERTICAL, 1] means very short spaces, where altoReal can turn negative, fall back
    // to the portrait fraction.
    return (altoReal.value * 0.94f / altoDisponible.value.coerceAtLeast(1f)).coerceIn(FRACCION_VERTICAL, 1f)
}

/** Barra de avance del concierto. */
@Composable
fun ProgresoDeLaEjecucion(live: LiveState) {
    val tinta = LocalTinta.current
    // clearAndSetSemantics replaces any child semantics with one description, so accessibility
    // reads a percentage instead of two boxes.
    Box(
        Modifier
            .fillMaxWidth()
            .height(4.dp)
            .clip(RoundedCornerShape(Medidas.radioPildora))
            .background(tinta.superficieAlta)
            .clearAndSetSemantics {
                // toInt truncates, so a progress of 0.999 is announced as 99 percent.
                contentDescription = "Avance del concierto: ${(live.progress * 100).toInt()} por ciento"
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill width clamps progress to [0, 1], so values outside that range draw an empty or
        // full bar.
        Box(
            Modifier
                .fillMaxWidth(live.progress.coerceIn(0f, 1f))
                .height(4.dp)
                .background(tinta.progreso),
        )
    }
}

/**
 * Centred loading panel showing an accent overline, a title of up to two lines and a detail of up
 * to three, both cut with an ellipsis.
 */
@Composable
private fun EstadoDeEspera(
    titulo: String,
    detalle: String,
) {
    val tinta = LocalTinta.current
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(Medidas.margen),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
            Text(
                text = "Directo",
                style = Tipografia.overline,
                color = tinta.acento,
                maxLines = 1,
            )
            Text(
                text = titulo,
                style = Tipografia.seccion,
                color = tinta.textoPrincipal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = detalle,
                style = Tipografia.cuerpo,
                color = tinta.textoSecundario,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Full-screen empty state shown when there is no live data. Its only action is onVolver, which
 * LiveScreen wires to onBack.
 */
@Composable
private fun EstadoSinConcierto(
    mensaje: String,
    onVolver: () -> Unit,
) {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(Medidas.margen),
        contentAlignment = Alignment.Center,
    ) {
        Estado(
            titulo = "No hay nada que tocar",
            detalle = mensaje,
            glifo = Glifo.CONCIERTO,
            accion = "Volver al repertorio",
            onAccion = onVolver,
        )
    }
}
