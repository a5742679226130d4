package dev.selvadex.application.live

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.BeatGrouping
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.music.TimeSignature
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
