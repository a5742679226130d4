/*
 * Builds ViewModelProvider factories that create a LiveViewModel for one of three targets: an
 * event's rehearsal, a single song or a medley. Each factory puts the container's shared sessions,
 * audio and preference objects, plus the result of GuidancePack.samples(), into LiveDependencies.
 * The factories differ only in the LiveTarget variant and in whether a recorder is attached. The
 * caller's string id is wrapped into the matching typed id inside the initializer, so that work
 * runs when the provider first creates the ViewModel, not when the factory is built.
 */
package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.application.stats.ExecutionRecorder
import dev.selvadex.audio.GuidancePack
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.feature.live.LiveDependencies
import dev.selvadex.feature.live.LiveTarget
import dev.selvadex.feature.live.LiveViewModel
import kotlinx.coroutines.runBlocking

/**
 * Fábricas de LiveViewModel armadas con las dependencias del AppContainer.
 * Solo el ensayo de un evento con título registra ejecuciones; las obras
 * sueltas no llevan grabador.
 */
internal object LiveViewModels {

    /**
     * Nothing runs when this is called; the title lookup and the EventId wrapping happen only when
     * the provider asks for the ViewModel.
     */
    fun factory(container: AppContainer, eventId: String): ViewModelProvider.Factory =
        viewModelFactory {
            initializer {
                // runBlocking holds the creating thread until titleOf finishes, because the
                // initializer cannot suspend. A null title leaves recorder null, so an event whose
                // title lookup returns null is rehearsed without recording executions.
                val title = runBlocking { container.events.titleOf(EventId(eventId)) }
                LiveViewModel(
                    LiveDependencies(
                        sessions = container.liveSessions,
                        audio = container.timeAudio,
                        help = container.helpPreferences,
                        precuenta = container.precuentaPreferences,
                        cueSamples = GuidancePack.samples(),
                        recorder = title?.let { ExecutionRecorder(container.statistics, EventId(eventId), it) },
                    ),
                    LiveTarget.Concierto(EventId(eventId)),
                )
            }
        }

    /**
     * Same dependencies as the event factory, but the recorder is always null and the target is
     * LiveTarget.Cancion.
     */
    fun factoryForSong(container: AppContainer, songId: String): ViewModelProvider.Factory =
        viewModelFactory {
            initializer {
                LiveViewModel(
                    LiveDependencies(
                        sessions = container.liveSessions,
                        audio = container.timeAudio,
                        help = container.helpPreferences,
                        precuenta = container.precuentaPreferences,
                        cueSamples = GuidancePack.samples(),
                        recorder = null,
                    ),
                    LiveTarget.Cancion(SongId(songId)),
                )
            }
        }

    /**
     * Medley variant: the recorder stays null and the target is LiveTarget.Popurri.
     */
    fun factoryForMedley(container: AppContainer, medleyId: String): ViewModelProvider.Factory =
        viewModelFactory {
            initializer {
                LiveViewModel(
                    LiveDependencies(
                        sessions = container.liveSessions,
                        audio = container.timeAudio,
                        help = container.helpPreferences,
                        precuenta = container.precuentaPreferences,
                        cueSamples = GuidancePack.samples(),
                        recorder = null,
                    ),
                    LiveTarget.Popurri(MedleyId(medleyId)),
                )
            }
        }
}
