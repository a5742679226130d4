package dev.selvadex.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.nextChordChange
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Aire
import dev.selvadex.ui.SinMovimiento
import dev.selvadex.ui.Tipografia

/**
 * El escenario del modo en directo.
 *
 * Quien **dirige** ve la superficie completa: cabecera, fila de contexto con
 * los retoques de tempo, el bloque musical, la banda de anticipación y el
 * transporte. Quien **toca** ve la misma superficie sin retoques y, en lugar
 * del transporte, un pie sereno que le pide seguir al director.
 */
@Composable
fun SuperficieDeDirecto(
    live: LiveState,
    evento: String,
    permiteDirigir: Boolean,
    onSalir: () -> Unit,
    onPlayPausa: () -> Unit,
    onDetener: () -> Unit,
    onReiniciar: () -> Unit,
    onSeccionAnterior: () -> Unit,
    onSeccionSiguiente: () -> Unit,
    modifier: Modifier = Modifier,
    onTemaAnterior: (() -> Unit)? = null,
    onTemaSiguiente: (() -> Unit)? = null,
    onRetocarTempo: (Int) -> Unit = {},
    etiquetaDeSalir: String = "Volver",
    descripcionDeSalir: String = "Volver al repertorio",
    /**
     * Contenido propio que se pinta al fondo, bajo el mando. `null` si no hay.
     */
    pie: (@Composable () -> Unit)? = null,
    /**
     * Contexto que se cuelga de la cabecera. `null` si no hay que decir nada.
     */
    contexto: (@Composable () -> Unit)? = null,
    /**
     * Con `true` el escenario ocupa la pantalla de punta a punta, sin los
     * márgenes de las barras del sistema.
     */
    sinMargenesDelSistema: Boolean = false,
    // Modifier que envuelve todo el escenario, por fuera de los márgenes del sistema.
    moduloExterior: Modifier = Modifier,
    // Aviso que se muestra en la banda de anticipación; `null` si no hay nada que comunicar.
    avisoDeLaEjecucion: Aviso? = null,
    onAyudaEntendido: () -> Unit = {},
    onAyudaNoVolver: () -> Unit = {},
    // Acción de la banda para continuar el concierto; sin ella se usa onPlayPausa.
    onContinuarConcierto: (() -> Unit)? = null,
) {
    // Sin márgenes del sistema el escenario va de punta a punta; si no, se
    // aparta de las barras del sistema.
    val margenesDelSistema =
        if (sinMargenesDelSistema) {
            // A bare Modifier adds nothing, so the then() below leaves moduloExterior plus
            // fillMaxSize unchanged.
            Modifier
        } else {
            // systemBarsPadding comes first, so the screen margin is added inside the system-bar
            // insets rather than overlapping them.
            Modifier
                .systemBarsPadding()
                .padding(horizontal = Medidas.margen, vertical = Medidas.aireMini)
        }
    // En directo se entra sin transiciones animadas.
    SinMovimiento {
    // Order matters. The BoxWithConstraints with weight(1f) gets only the height left after every
    // other row is measured, so any fixed row added here shrinks the musical block.
    Column(
        modifier = moduloExterior
            .then(modifier)
            .fillMaxSize()
            .then(margenesDelSistema),
    ) {
        Cabecera(
            live = live,
            evento = evento,
            onVolver = onSalir,
            onTemaAnterior = onTemaAnterior,
            onTemaSiguiente = onTemaSiguiente,
            detalle = contexto,
            descripcionDeVolver = descripcionDeSalir,
        )

        Aire(Medidas.airePequeno)

        // Fila de contexto: los retoques de tempo solo llegan a quien dirige.
        FilaDeContexto(
            live = live,
            onTempo = if (permiteDirigir) onRetocarTempo else { _ -> },
            retocable = permiteDirigir,
        )

        Aire(Medidas.airePequeno)

        // El bloque musical ocupa el resto del alto disponible.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // maxHeight and maxWidth are the constraints of that leftover box, so the block is
            // sized to whatever space the rows around it leave.
            SuperficieDeEjecucion(
                live = live,
                altoDisponible = maxHeight,
                cuenta = live.preCount,
                anchoDeCifrado = maxWidth,
                jerarquia = true,
                // Cuándo entra el próximo cifrado, si lo hay.
                cuandoEntra = live.nextChordChange?.let {
                    // nextChordChange can be null; then cuandoEntra is null and no entry
                    // hint is given.
                    cuandoEntraElCifrado(it.sameMeasure, it.beatsAway, it.measuresAway)
                },
            )
        }

        Aire(Medidas.airePequeno)

        // The band height is a fixed constant rather than measured, so it does not change with the
        // space the musical block leaves free.
        val alto = ALTO_DE_BANDA_EN_DIRECTO

        // The band always gets a continue action: without onContinuarConcierto it falls back to
        // onPlayPausa, so continuing the concert there does the same as the play/pause button.
        BandaDeAnticipacion(
            live = live,
            aviso = avisoDeLaEjecucion,
            onPlayPausa = onPlayPausa,
            onAyudaEntendido = onAyudaEntendido,
            onAyudaNoVolver = onAyudaNoVolver,
            altura = alto,
            onContinuarConcierto = onContinuarConcierto ?: onPlayPausa,
        )

        Aire(Medidas.airePequeno)

        // Quien dirige ve el mando completo; quien toca, un pie sereno.
        when {
            permiteDirigir ->
                Transporte(
                    live = live,
                    onPlayPausa = onPlayPausa,
                    onDetener = onDetener,
                    onReiniciar = onReiniciar,
                    onSeccionAnterior = onSeccionAnterior,
                    onSeccionSiguiente = onSeccionSiguiente,
                )
            else ->
                PieDeMusico()
        }

        // The caller's footer goes below the transport or the musician's footer and above the
        // progress bar. It takes no space when null.
        pie?.invoke()

        Aire(Medidas.aireMini)

        // Progreso a todo el ancho.
        ProgresoDeLaEjecucion(live = live)
    }
    }
}

/**
 * El pie de quien toca en el concierto: sustituye a los botones del
 * transporte con un aviso sereno y centrado. No pide nada.
 */
@Composable
private fun PieDeMusico() {
    val tinta = LocalTinta.current
    // The fixed height keeps this footer from shrinking to the height of the pill alone.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(Medidas.objetivoEscenario)
            .padding(horizontal = Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Pastilla(
            texto = "Sigue al director",
            color = tinta.textoSecundario,
            conPunto = true,
        )
    }
}

/**
 * Estado de la sesión en un renglón: una pastilla con el estado y, a su lado,
 * si todos llevan el mismo repertorio o la música sigue solo en este aparato.
 */
@Composable
fun ContextoDeSesion(estado: String, correcto: Boolean) {
    val tinta = LocalTinta.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        Pastilla(
            texto = estado,
            color = when {
                correcto -> tinta.acento                // en orden
                else -> tinta.peligroTexto              // aviso
            },
            conPunto = true,
        )
        // One line with an ellipsis keeps the row a single line high however long the message is.
        Text(
            text = if (correcto)
                "Todos con el mismo repertorio" else "La m\u00fasica sigue en tu aparato",
            style = Tipografia.mini,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * La espera del modo en directo: un aviso grande y centrado, con una acción
 * opcional debajo, en lugar de una pantalla colgada.
 */
@Composable
fun EsperaDeDirecto(
    titulo: String,
    detalle: String,
    modifier: Modifier = Modifier,
    accion: @Composable (() -> Unit)? = null,
) {
    val tinta = LocalTinta.current
    // The caller's modifier comes first and fillMaxSize before the insets, so the box covers the
    // whole screen while its content stays clear of the system bars.
    Box(
        modifier = modifier.fillMaxSize().systemBarsPadding().padding(Medidas.margen),
        contentAlignment = Alignment.Center,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Medidas.aire)) {
            // Text clips by default, so a title longer than two lines is cut without an ellipsis.
            // The detail below does the same beyond three lines.
            Text(text = titulo, style = Tipografia.seccion, color = tinta.textoPrincipal, maxLines = 2)
            Text(text = detalle, style = Tipografia.cuerpo, color = tinta.textoSecundario, maxLines = 3)
            // Without an action the column holds only the two texts.
            accion?.invoke()
        }
    }
}
