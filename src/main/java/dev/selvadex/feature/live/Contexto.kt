package dev.selvadex.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow

import dev.selvadex.application.live.LiveState
import dev.selvadex.ui.Contador
import dev.selvadex.ui.DatoDeContexto
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia

/**
 * Cabecera del actor: el botón de volver al repertorio, el nombre del evento y el título
 * del tema, la posición en el repertorio con los botones de tema anterior/siguiente, y la
 * pastilla "Local".
 *
 * Con [detalle], su contenido se pinta debajo del título del tema.
 */
@Composable
fun Cabecera(
    live: LiveState,
    evento: String,
    onVolver: () -> Unit,
    onTemaAnterior: (() -> Unit)?,
    onTemaSiguiente: (() -> Unit)?,
    modifier: Modifier = Modifier,
    compacta: Boolean = false,
    detalle: (@Composable () -> Unit)? = null,
    descripcionDeVolver: String = "Volver al repertorio"
) {
    val tinta = LocalTinta.current
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TeclaDeIcono(
            Glifo.ATRAS, descripcionDeVolver, onVolver,
            color = tinta.textoPrincipal, objetivo = Medidas.objetivoEscenario
        )

        // The weight gives this column the width the fixed-size controls leave, so long names are
        // cut with an ellipsis instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            Text(
                evento.ifBlank { "Concierto" },
                color = tinta.textoSecundario, style = Tipografia.mini,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                live.itemTitle,
                style = if (compacta) Tipografia.titulo else Tipografia.seccion,
                color = tinta.textoPrincipal,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            detalle?.invoke()
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The button appears only when a callback is given. It is disabled on the first item
            // (index 0).
            if (onTemaAnterior != null) {
                TeclaDeIcono(
                    Glifo.ATRAS, "Tema anterior del repertorio", onTemaAnterior,
                    color = tinta.textoPrincipal, activa = live.itemIndex > 0,
                    tamano = Medidas.iconoPequeno
                )
            }
            // itemIndex counts from zero and is shown from one: index 2 of 5 items reads "3/5".
            Text(
                "${live.itemIndex + 1}/${live.itemCount}",
                modifier = Modifier.padding(horizontal = Medidas.aireMini),
                color = tinta.textoSecundario, style = Tipografia.cifra,
                maxLines = 1
            )
            // Disabled on the last item: with 5 items, index 4 disables it. With no items, both
            // buttons are disabled, since index 0 fails both checks.
            if (onTemaSiguiente != null) {
                TeclaDeIcono(
                    Glifo.CHEVRON_DERECHA, "Tema siguiente del repertorio", onTemaSiguiente,
                    color = tinta.textoPrincipal,
                    activa = live.itemIndex < live.itemCount - 1, tamano = Medidas.iconoPequeno
                )
            }
        }

        // The "Local" pill is drawn always, whatever the state.
        Pastilla("Local", color = tinta.progreso, conPunto = true)
    }
}

/**
 * Fila de contexto: sección y vuelta arriba y, debajo, los datos de la ejecución
 * (compás, tempo, fórmula y tono). El tempo que se ve es el efectivo.
 *
 * [retocable] decide cómo se muestra el tempo:
 *
 *  - `true`: botones −5 / +5 alrededor del número.
 *
 *  - `false`: el número solo se lee, sin botones.
 */
@Composable
fun FilaDeContexto(
    live: LiveState,
    onTempo: (Int) -> Unit,
    modifier: Modifier = Modifier,
    retocable: Boolean = true
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Medidas.aire)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SeccionYVuelta(live, compacta = false, Modifier.weight(1f))
        }
        DatosDeLaEjecucion(live, onTempo, retocable, Modifier.fillMaxWidth())
    }
}

/** Sección y vuelta, tratadas juntas, con la nota de la sección debajo. */
@Composable
fun SeccionYVuelta(live: LiveState, compacta: Boolean, modifier: Modifier = Modifier) {
    val tinta = LocalTinta.current
    Column(modifier) {
        Text(
            live.sectionName,
            style = if (compacta) Tipografia.titulo else Tipografia.seccion,
            color = tinta.textoPrincipal,
            maxLines = 1, overflow = TextOverflow.Ellipsis
        )
        // The turn line shows only when there is more than one turn. "en bucle" shows only for a
        // single turn with a rehearsal set. With neither, no line is drawn.
        if (live.occurrenceCount > 1) {
            Text(
                "vuelta ${live.occurrenceNumber} de ${live.occurrenceCount}",
                color = tinta.textoSecundario, style = Tipografia.secundario,
                maxLines = 1
            )
        } else if (live.rehearsal != null) {
            // Ensayo en bucle con una sola vuelta.
            Text("en bucle", color = tinta.acento, style = Tipografia.secundario, maxLines = 1)
        }
        NotaDeLaSeccion(live)
    }
}

/**
 * La nota de la sección, con su icono delante y leída en voz por accesibilidad.
 *
 * No se ve cuando la sección no trae nota o la nota está en blanco.
 */
@Composable
fun NotaDeLaSeccion(live: LiveState, modifier: Modifier = Modifier) {
    // Notes that are null or blank return before anything is emitted, so no empty row or icon is
    // left in the caller's column.
    val nota = live.notes?.takeIf { it.isNotBlank() } ?: return
    val tinta = LocalTinta.current
    Row(
        modifier
            .fillMaxWidth()
            .semantics {
                // Screen readers get the full note from this description, even when the visible
                // text is cut to two lines.
                contentDescription = "Nota de la sección: $nota"
            },
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
        verticalAlignment = Alignment.Top
    ) {
        Icono(Glifo.NOTA, color = tinta.acento, tamano = Medidas.iconoPequeno)
        Text(
            nota,
            color = tinta.textoSecundario,
            style = Tipografia.secundario,
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/** Sección y vuelta en una línea, con la nota de la sección debajo. */
@Composable
fun SeccionEnUnaLinea(live: LiveState) {
    val tinta = LocalTinta.current
    Column {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                live.sectionName,
                style = Tipografia.cuerpoMedio,
                color = tinta.textoPrincipal,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Same rule as SeccionYVuelta, but on the same line as the section name.
            if (live.occurrenceCount > 1) {
                Text(
                    "vuelta ${live.occurrenceNumber} de ${live.occurrenceCount}",
                    color = tinta.textoSecundario, style = Tipografia.secundario,
                    maxLines = 1
                )
            } else if (live.rehearsal != null) {
                Text("en bucle", color = tinta.acento, style = Tipografia.secundario, maxLines = 1)
            }
        }
        NotaDeLaSeccion(live)
    }
}

/**
 * Compás, tempo, fórmula y tono en fila; con [retocable], el tempo lleva botones
 * −5 / +5.
 */
@Composable
fun DatosDeLaEjecucion(
    live: LiveState,
    onTempo: (Int) -> Unit,
    retocable: Boolean = true,
    modifier: Modifier = Modifier
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null measureCount means the section has no fixed length and shows "abierto". Otherwise
        // it reads "3 de 8" for measure 3 of 8.
        val reloj = live.measureCount?.let { "${live.measureNumber} de $it" } ?: "abierto"
        DatoDeContexto("Compás", reloj)
        if (retocable) {
            // onTempo receives a step of −5 or +5, not a new tempo. The shown number is
            // effectiveTempo, so it changes only when live is updated.
            Contador("Tempo", live.effectiveTempo.toString(), { onTempo(-5) }, { onTempo(5) })
        } else {
            DatoDeContexto("Tempo", live.effectiveTempo.toString())
        }
        DatoDeContexto("Fórmula", rotuloDeCompas(live))
        DatoDeContexto("Tono", live.effectiveKey)
    }
}

/**
 * The label is whatever timeSignature's toString returns.
 */
fun rotuloDeCompas(live: LiveState): String = live.timeSignature.toString()
