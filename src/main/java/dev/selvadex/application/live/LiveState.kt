package dev.selvadex.application.live

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.BeatGrouping
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.desplazamientoEnElPulso
import dev.selvadex.domain.music.pulsoDeLaPosicion
import dev.selvadex.timing.clock.PlaybackState

/**
 * Estado que lee la pantalla en vivo: posición en el evento, en el ítem y en la
 * sección, más los datos de tempo, tonalidad, acordes y avisos que se muestran.
 */
data class LiveState(
    val eventTitle: String,
    val itemIndex: Int,
    val itemCount: Int,
    val itemTitle: String,
    /** true cuando el ítem actual es un medley. */
    val itemIsMedley: Boolean,
    /** Canción fuente de la sección en curso; null si no aplica. */
    val sourceSongTitle: String?,
    val sectionId: SectionId,
    val sectionName: String,
    val sectionKind: SectionKind,
    /** Número de la repetición actual de esta sección. */
    val occurrenceNumber: Int,
    val occurrenceCount: Int,
    val isOpenSection: Boolean,
    /** Posición de la sección actual dentro del ítem. */
    val sectionIndex: Int = 0,
    /** Cantidad de secciones del ítem actual. */
    val sectionTotal: Int = 1,
    /** Si se puede saltar a la sección siguiente o anterior. */
    val canGoToNextSection: Boolean = true,
    val canGoToPreviousSection: Boolean = true,
    val measureNumber: Int,
    val measureCount: Int?,
    val pulse: Int,
    val pulseCount: Int,
    val mtuInMeasure: Int,
    val mtuPerMeasure: Int,
    val grouping: BeatGrouping,
    val timeSignature: TimeSignature = TimeSignature.COMMON,
    val effectiveTempo: Int,
    val tempoOrigin: TempoOrigin,
    val effectiveKey: String,
    val playback: PlaybackState,
    val progress: Float,
    val chords: List<LiveChord>,
    val notes: String?,
    val nextSectionName: String?,
    val nextSectionKind: SectionKind?,
    val measuresToNext: Int?,
    val pulsesToNext: Int?,
    val upcoming: List<LiveUpcoming>,
    /** Texto de la entrada pendiente, si la hay. */
    val pendingCueText: String?,
    /** Aviso a mostrar en pantalla, si lo hay. */
    val cue: LiveCueNotice?,
    /** Ámbito del modo ensayo; null fuera de ensayo. */
    val rehearsal: RehearsalScope? = null,
    val isFinished: Boolean,
    // Precuenta del momento actual; null cuando no hay precuenta.
    val preCount: LivePreCount? = null,
    // Espera entre ítems del evento; null cuando no hay espera.
    val esperaEntreElementos: LiveInterItemWait? = null,
) {
    /**
     * This ignores isFinished, so it can be true while playbackLabel already reports the end of
     * the concert.
     */
    val isPlaying: Boolean get() = playback == PlaybackState.PLAYING

    /** Etiqueta legible del estado de reproducción. */
    val playbackLabel: String get() = when {
        // isFinished is checked first, so a finished concert shows "Fin del concierto" whatever
        // the playback state is.
        isFinished -> "Fin del concierto"
        playback == PlaybackState.PLAYING -> "Reproduciendo"
        playback == PlaybackState.PAUSED -> "Pausado"
        // Any playback state not listed here falls through to the waiting-for-director label.
        playback == PlaybackState.STOPPED -> "Detenido"
        else -> "Esperando al director"
    }

    /** "Compás 7 de 12 · pulso 2 de 3". */
    val positionLabel: String get() = buildString {
        append("Compás ").append(measureNumber)
        // The total is appended only when known; with measureCount null the label reads "Compás 7
        // · pulso 2 de 3".
        measureCount?.let { append(" de ").append(it) }
        append(" · pulso ").append(pulse).append(" de ").append(pulseCount)
    }

    /** Repetición de la sección: "Coro (2 de 3)"; null si la sección no se repite. */
    val repetitionLabel: String? get() = if (occurrenceCount > 1)
        "$sectionName ($occurrenceNumber de $occurrenceCount)"
    else null

    /** Cuenta regresiva hasta la próxima sección ("4 compases"). */
    val countdownLabel: String? get() = measuresToNext?.let {
        // When measuresToNext is null the whole label is null, not an empty string.
        when {
            // A count of zero or less reads "ahora", so the label never shows a negative or zero
            // measure count.
            it <= 0 -> "ahora"
            it == 1 -> "1 compás"
            else -> "$it compases"
        }
    }
}

val LiveState.currentChord: LiveChord?
    get() = chords.firstOrNull { it.isCurrent }

val LiveState.nextChord: LiveChord?
    get() {
        val current = currentChord
        // With no current chord, the first chord counts as next.
        if (current == null) return chords.firstOrNull()
        val idx = chords.indexOf(current)
        // Empty when the current chord is last, so the result is null.
        return chords.drop(idx + 1).firstOrNull()
    }

val LiveState.beats: List<LiveBeat>
    get() {
        // Always at least one beat, even when pulseCount is zero or negative.
        val count = pulseCount.coerceAtLeast(1)
        // measureNumber and pulse are 1-based; chord measureIndex and beat indices are 0-based.
        val mdx = measureNumber - 1
        val currentBeatIndex = pulse - 1
        return (0 until count).map { beatIndex ->
            val beatNumber = beatIndex + 1
            // End of this beat in click units, e.g. pulsoEnUnidades 4 and beat 2 give 8, so a
            // chord at mtu 3 with 2 units per mtu (6) is active.
            val limitUnits = grouping.pulsoEnUnidades.coerceAtLeast(1) * beatNumber

            // Último acorde que ya sonaba antes de que termine este pulso.
            val activeInBeat = chords.lastOrNull { c ->
                !c.isInNextSection &&
                    (
                        c.measureIndex < mdx ||
                            (
                                c.measureIndex == mdx &&
                                    c.mtuInMeasure * grouping.unidadesDeClickPorMtu < limitUnits
                            )
                        )
            }

            // Acordes que arrancan dentro de este pulso del compás actual.
            val startsInBeat = chords
                .filter { c ->
                    !c.isInNextSection &&
                        c.measureIndex == mdx &&
                        c.mtuInMeasure in 0 until grouping.mtuPerMeasure &&
                        grouping.pulsoDeLaPosicion(c.mtuInMeasure) == beatIndex
                }
                .sortedBy { it.mtuInMeasure }
                .map {
                    LiveChordStart(
                        it.display,
                        it.mtuInMeasure,
                        grouping.desplazamientoEnElPulso(it.mtuInMeasure),
                    )
                }

            LiveBeat(
                beatNumber,
                beatIndex == 0,
                beatIndex < currentBeatIndex,
                beatIndex == currentBeatIndex,
                startsInBeat.firstOrNull()?.cifrado,
                activeInBeat?.display,
                startsInBeat,
            )
        }
    }

val LiveState.nextChordChange: LiveChordChange?
    get() {
        val next = nextChord ?: return null
        val mdx = measureNumber - 1
        val unitsPerClick = grouping.unidadesDeClickPorMtu.coerceAtLeast(1)
        val unitsPerPulse = grouping.pulsoEnUnidades.coerceAtLeast(1)
        // 1-based beat, e.g. mtu 6, 2 units per click and 4 per pulse give 12 / 4 = 3, so beat 4.
        val beatNumber = (next.mtuInMeasure * unitsPerClick / unitsPerPulse) + 1
        val sameMeasure = next.measureIndex == mdx && !next.isInNextSection
        // A next-section chord's measureIndex is added to measuresToNext, which counts as 0 when
        // null.
        val measuresAway = if (next.isInNextSection) {
            (measuresToNext ?: 0) + next.measureIndex
        } else {
            (next.measureIndex - mdx).coerceAtLeast(0)
        }
        // In another measure this counts only the beats left in the current one, current included,
        // e.g. pulseCount 4 and pulse 3 give 2.
        val beatsAway = if (sameMeasure) {
            (beatNumber - pulse).coerceAtLeast(0)
        } else {
            (pulseCount - pulse + 1).coerceAtLeast(0)
        }
        return LiveChordChange(
            symbol = next.display,
            pulseIndex = beatNumber,
            beatsAway = beatsAway,
            sameMeasure = sameMeasure,
            measuresAway = measuresAway,
        )
    }

/**
 * Null when there is no next chord.
 */
val LiveState.pulsesToChordChange: Int?
    get() = nextChordChange?.beatsAway
