package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveState

fun eventosDelTimeline(live: LiveState): List<EventoTimeline> {
    val sectionMeasures = live.sectionMeasures
    if (sectionMeasures.isEmpty()) return emptyList()
    val sorted = live.chords
        .asSequence()
        .filterNot { it.isInNextSection }
        .mapNotNull { chord ->
            val measure = sectionMeasures.getOrNull(chord.measureIndex) ?: return@mapNotNull null
            // For example, a measure starting at 960 with unitsPerMtu 240 puts mtuInMeasure 2 at
            // click 1440.
            val start = measure.startClick + chord.mtuInMeasure * measure.unitsPerMtu
            // Chords at negative offsets or past the measure end are dropped. A chord exactly at
            // the measure end is kept.
            if (chord.mtuInMeasure >= 0 && start <= measure.startClick + measure.lengthClick) {
                EventoTimeline(chord = chord, startClick = start, endClick = 0) // endClick se arma abajo
            } else null
        }
        .sortedBy { it.startClick }
        .distinctBy { it.startClick }
        .toList()

    val endOfSection = live.sectionEndClick
    return sorted.mapIndexed { index, evento ->
        val next = sorted.getOrNull(index + 1)
        // Each event ends where the next one starts, and the last one ends at sectionEndClick.
        evento.copy(endClick = next?.startClick ?: endOfSection)
    }
}

/** El evento que esta sonando ahora (con `isCurrent`), o null si no hay. */
fun eventoActual(eventos: List<EventoTimeline>): EventoTimeline? = eventos.firstOrNull { it.chord.isCurrent }

/**
 * Hasta [maximo] eventos a partir del actual (o desde el primero si no hay actual).
 * Si quedan menos de [maximo], agrega al final el ultimo acorde marcado como de la
 * siguiente seccion, ubicado en el final de la seccion.
 */
fun eventosParaLaTira(live: LiveState, maximo: Int = 4): List<EventoTimeline> {
    val all = eventosDelTimeline(live)
    val idx = all.indexOfFirst { it.chord.isCurrent }
    val start = if (idx >= 0) idx else 0
    val result = all.drop(start).take(maximo).toMutableList()

    // The next-section chord only takes a free slot. It is shown as a zero-length event at the
    // section end.
    if (result.size < maximo) {
        val nextSectionChord = live.chords.lastOrNull { it.isInNextSection }
        if (nextSectionChord != null) {
            result.add(
                EventoTimeline(
                    chord = nextSectionChord,
                    startClick = live.sectionEndClick,
                    endClick = live.sectionEndClick,
                ),
            )
        }
    }
    return result
}

internal fun ventanaDelTimeline(
    live: LiveState,
    fraccionAntes: Float = 0.30f,
    compasesVisibles: Int = 4,
    playheadClick: Float = live.positionClick.toFloat(),
): VentanaTimeline {
    val final = live.sectionEndClick.coerceAtLeast(0)
    // An empty section gets a fixed 0..1 window so the width stays positive.
    if (final <= 0) return VentanaTimeline(0f, 1f, 0f)
    val cabeza = playheadClick.coerceIn(0f, final.toFloat())
    // La ventana siempre es la seccion completa; solo se mueve la cabeza dentro de ella.
    return VentanaTimeline(desdeClick = 0f, hastaClick = final.toFloat(), playheadClick = cabeza)
}

/**
 * Posición visual sobre el timeline a partir de una referencia.
 *
 * Con tiempo transcurrido y avance positivos, extrapola desde [baseClick] con [clicksPorSegundo];
 * si no, se queda en la base. En ambos casos el resultado queda recortado a [0, finDeLaSeccion].
 */
internal fun posicionVisual(
    baseClick: Float,
    segundosDesdeLaReferencia: Float,
    clicksPorSegundo: Float,
    finDeLaSeccion: Float,
): Float {
    val basePosible = baseClick.coerceAtLeast(0f)
    val finNoNegativo = finDeLaSeccion.coerceAtLeast(0f)
    if (segundosDesdeLaReferencia <= 0f || clicksPorSegundo <= 0f) {
        return basePosible.coerceAtMost(finNoNegativo).coerceAtLeast(0f)
    }
    // The unclamped baseClick is used here, and the final clamps keep the result in range.
    val extrapolada = baseClick + segundosDesdeLaReferencia * clicksPorSegundo
    return extrapolada
        .coerceAtMost(finNoNegativo)
        .coerceAtLeast(0f)
}

/** Tramo [0..1] de la seccion actual. */
fun progresoDeLaSeccion(live: LiveState): Float {
    val total = live.sectionEndClick.coerceAtLeast(0)
    if (total <= 0) return 0f
    return (live.positionClick.toFloat() / total).coerceIn(0f, 1f)
}

/**
 * Progreso global del tema [0..1], incluyendo TODAS las secciones.
 *
 * Se calcula con los compases de las secciones anteriores más el compás actual y su fracción,
 * limitado a los compases de la sección actual. Si falta la cantidad de compases de alguna
 * sección, cae al de la sección actual.
 */
fun progresoDelTema(live: LiveState): Float {
    val secciones = live.sectionSpans
    if (secciones.isEmpty()) return progresoDeLaSeccion(live)
    // If any section has no measure count, this falls back to section progress so known and
    // unknown counts are not mixed.
    if (secciones.any { it.measureCount == null }) return progresoDeLaSeccion(live)

    val total = secciones.sumOf { it.measureCount ?: 0 }
    if (total <= 0) return 0f

    // The index is clamped so an out-of-range sectionIndex never throws.
    val idxSeccion = live.sectionIndex.coerceIn(0, secciones.size - 1)
    val compasesAntes = secciones.take(idxSeccion).sumOf { it.measureCount ?: 0 }
    val compasesSeccion = secciones[idxSeccion].measureCount ?: 0

    // Fracción del compás actual en curso.
    val medida = live.sectionMeasures.getOrNull(live.measureNumber - 1)
    val fraccionCompas = if (medida != null && medida.lengthClick > 0) {
        (live.positionClick - medida.startClick).toFloat() / medida.lengthClick.toFloat()
    } else {
        0f
    }
    // measureNumber is 1-based. Halfway through measure 3, this gives 2.5 measures, capped at the
    // section's measure count.
    val enSeccion = ((live.measureNumber - 1) + fraccionCompas.coerceIn(0f, 1f))
        .coerceIn(0f, compasesSeccion.toFloat())

    // For example, with sections of 8 and 16 measures and 2.5 measures into the second, this gives
    // (8 + 2.5) / 24, about 0.44.
    return ((compasesAntes + enSeccion) / total).coerceIn(0f, 1f)
}

/**
 * Clicks por segundo a un bpm dado, con [clicksPorPulso] clicks por pulso.
 * Devuelve 0 si alguno de los dos valores no es positivo.
 */
fun clicksPorSegundo(bpm: Int, clicksPorPulso: Int): Float {
    if (bpm <= 0 || clicksPorPulso <= 0) return 0f
    // For example, 120 bpm at 480 clicks per beat gives 960 clicks per second.
    return (bpm / 60f) * clicksPorPulso
}
