package dev.selvadex.network.protocol

import dev.selvadex.application.live.ExecutionSnapshot
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.timing.clock.PlaybackState

/**
 * Contrato neutro del snapshot sobre el cable. El snapshot es la *verdad que se
 * muestra*, nunca autoridad para mover el reloj.
 */
const val SNAPSHOT_NEVER_CONTROLS_PLAYBACK: Boolean = true

/** Snapshot de transporte -> forma de cable. */
fun ExecutionSnapshot.toWire(): WireSnapshot = WireSnapshot(
    eventId = eventId.value,
    eventTitle = eventTitle,
    itemIndex = itemIndex,
    occurrenceIndex = occurrenceIndex,
    sectionId = sectionId?.value,
    measureIndex = measureIndex,
    mtuInMeasure = mtuInMeasure,
    tempoBpm = tempoBpm,
    playback = playback.toWire().name,
    isFinished = isFinished,
)

/** Forma de cable -> snapshot del receptor. `null` si el cable no es coherente o el
 * estado es desconocido: **degrade controlado** (el receptor no inventa el estado).
 * [epoch] es el epoch de la sesión conocida; [seq], la secuencia del sobre que lo trajo. */
fun WireSnapshot.toExecution(epoch: Long, seq: Long): ExecutionSnapshot? {
    // An incoherent wire snapshot yields null before any field is read, so the receiver never
    // shows a partly valid state.
    if (!isCoherent()) return null
    // A playback name outside the wire catalog also yields null instead of falling back to a
    // default state.
    val wireState = WirePlaybackState.parse(playback) ?: return null
    return ExecutionSnapshot(
        eventId = EventId(eventId),
        eventTitle = eventTitle,
        epoch = SessionEpoch(epoch),
        seq = seq,
        itemIndex = itemIndex,
        occurrenceIndex = occurrenceIndex,
        sectionId = sectionId?.let(::SectionId),
        measureIndex = measureIndex,
        mtuInMeasure = mtuInMeasure,
        tempoBpm = tempoBpm,
        playback = wireState.toEngine(),
        isFinished = isFinished,
    )
}

/** El catálogo del cable debe ser exactamente el del motor: no se inventan estados. */
fun WirePlaybackState.toEngine(): PlaybackState = when (this) {
    // This has no else branch, so adding a wire state fails to compile until it is mapped here.
    WirePlaybackState.STOPPED -> PlaybackState.STOPPED
    WirePlaybackState.PLAYING -> PlaybackState.PLAYING
    WirePlaybackState.PAUSED -> PlaybackState.PAUSED
    WirePlaybackState.WAITING_FOR_DIRECTOR -> PlaybackState.WAITING_FOR_DIRECTOR
}

/**
 * This must stay the exact inverse of toEngine, so that toWire().name, parse and toEngine give
 * back the same state.
 */
fun PlaybackState.toWire(): WirePlaybackState = when (this) {
    PlaybackState.STOPPED -> WirePlaybackState.STOPPED
    PlaybackState.PLAYING -> WirePlaybackState.PLAYING
    PlaybackState.PAUSED -> WirePlaybackState.PAUSED
    PlaybackState.WAITING_FOR_DIRECTOR -> WirePlaybackState.WAITING_FOR_DIRECTOR
}

/** [SessionCommand] -> forma de cable, con el instante [atMasterNanos] dado por quien envía. */
fun SessionCommand.toWire(atMasterNanos: Long = 0L): WireCommand {
    // Una orden programada (`At`) viaja por su comando interno.
    val cmd = if (this is SessionCommand.At) command else this
    // Only the inner command of At is read; the send instant always comes from atMasterNanos,
    // never from At.
    return when (cmd) {
        // These kind strings must match toSession exactly; a rename on one side makes the receiver
        // drop the command as null.
        SessionCommand.Play -> WireCommand("PLAY", atMasterNanos = atMasterNanos)
        SessionCommand.Pause -> WireCommand("PAUSE", atMasterNanos = atMasterNanos)
        SessionCommand.Stop -> WireCommand("STOP", atMasterNanos = atMasterNanos)
        SessionCommand.NextSection -> WireCommand("NEXT_SECTION", atMasterNanos = atMasterNanos)
        SessionCommand.PreviousSection -> WireCommand("PREVIOUS_SECTION", atMasterNanos = atMasterNanos)
        SessionCommand.NextItem -> WireCommand("NEXT_ITEM", atMasterNanos = atMasterNanos)
        SessionCommand.PreviousItem -> WireCommand("PREVIOUS_ITEM", atMasterNanos = atMasterNanos)
        is SessionCommand.Seek -> WireCommand("SEEK", sectionId = cmd.sectionId.value, measureIndex = cmd.measureIndex, atMasterNanos = atMasterNanos)
        is SessionCommand.SetTempo -> WireCommand("SET_TEMPO", bpm = cmd.bpm, atMasterNanos = atMasterNanos)
        is SessionCommand.At -> cmd.toWire(atMasterNanos)
    }
}

/** Forma de cable -> [SessionCommand], o `null` si el cable no es coherente o el
 * `kind` no se reconoce. */
fun WireCommand.toSession(): SessionCommand? {
    // toSession never produces At, so a scheduled command arrives as its plain inner command.
    if (!isCoherent) return null
    // SEEK without a sectionId and any unknown kind both give null, so the command is dropped and
    // not guessed.
    return when (kind) {
        "PLAY" -> SessionCommand.Play
        "PAUSE" -> SessionCommand.Pause
        "STOP" -> SessionCommand.Stop
        "NEXT_SECTION" -> SessionCommand.NextSection
        "PREVIOUS_SECTION" -> SessionCommand.PreviousSection
        "NEXT_ITEM" -> SessionCommand.NextItem
        "PREVIOUS_ITEM" -> SessionCommand.PreviousItem
        "SEEK" -> sectionId?.let { SessionCommand.Seek(SectionId(it), measureIndex) }
        "SET_TEMPO" -> SessionCommand.SetTempo(bpm)
        else -> null
    }
}
