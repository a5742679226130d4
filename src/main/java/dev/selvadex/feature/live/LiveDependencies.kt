package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.local.HelpPreferences
import dev.selvadex.application.port.AudioSample
import dev.selvadex.application.port.PrecuentaPreferences
import dev.selvadex.application.port.TimeAudio
import dev.selvadex.application.stats.ExecutionRecorder

/**
 * Colaboradores inyectados en el [LiveViewModel].
 *
 * @param sessions port de la sesión en vivo.
 * @param audio reproductor de audio.
 * @param help preferencia de indicaciones para el músico.
 * @param precuenta preferencia de precuenta.
 * @param cueSamples muestras de audio para los cues; por defecto vacía.
 * @param recorder registrador de la ejecución; `null` = no instrumentado.
 */
class LiveDependencies(
    val sessions: LiveSessionGateway,
    val audio: TimeAudio,
    val help: HelpPreferences,
    val precuenta: PrecuentaPreferences,
    val cueSamples: List<AudioSample> = emptyList(),
    val recorder: ExecutionRecorder? = null,
)
