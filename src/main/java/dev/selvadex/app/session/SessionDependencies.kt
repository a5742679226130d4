/*
 * Groups the platform context, device identity and the ports and use cases that session code needs
 * into one holder passed by constructor. Its properties are read-only, and it adds no behaviour of
 * its own.
 */
package dev.selvadex.app.session

import android.content.Context

import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.port.AudioSample
import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.PrecuentaPreferences
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TimeAudio
import dev.selvadex.application.usecase.ImportEvent
import dev.selvadex.audio.GuidancePack
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.ports.MonotonicTimeSource

/**
 * When userName is omitted it falls back to deviceLabel, so it must stay declared after that
 * parameter. An omitted cueSamples is filled by calling GuidancePack.samples() at each
 * construction.
 */
class SessionDependencies(
    val context: Context,
    val deviceId: DeviceId,
    val deviceLabel: String,
    val userName: String = deviceLabel,
    val sessions: LiveSessionGateway,
    val audio: TimeAudio,
    val timeSource: MonotonicTimeSource,
    val repertoire: RepertoireQueryPort,
    val events: EventRepository,
    val songs: SongRepository,
    val medleys: MedleyRepository,
    val codec: ContentCodecPort,
    val precuenta: PrecuentaPreferences,
    val importEvent: ImportEvent,
    val cueSamples: List<AudioSample> = GuidancePack.samples()
)
