/*
 * Implements TimeAudio without producing sound. Scheduled clicks, cues and tones are appended to
 * private lists, and the read-only properties at the end return copies of those lists. stop and
 * discardScheduledClicks empty only the click list, so cue and tone history survives a stop.
 */
package dev.selvadex.application.port

import dev.selvadex.application.live.ScheduledClick
import dev.selvadex.domain.music.ClickAccent
import dev.selvadex.domain.music.ToneSpec

/**
 * Implementación NULA del puerto de audio: registra lo que "sonaría" sin sonar nada.
 */
class SilentTimeAudio(
    override var metronomeEnabled: Boolean = false,
    override var cuesEnabled: Boolean = false,
) : TimeAudio {
    /**
     * The muted flag is only stored and reported by isMuted. It does not keep clicks, cues or
     * tones from being recorded.
     */
    private var muted = false
    override fun isMuted() = muted
    override fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    private val playedClicks = mutableListOf<ScheduledClick>()
    private val playedCues = mutableListOf<String>()
    private val playedTones = mutableListOf<ToneSpec>()

    /**
     * Reports every sample id as prepared, in input order, without loading anything.
     */
    override fun prepare(samples: List<AudioSample>) = samples.map { it.id }
    override fun release() {}

    override fun start() {}

    override fun stop() {
        playedClicks.clear()
    }

    override fun scheduleClicks(clicks: List<ScheduledClick>) {
        playedClicks += clicks
    }

    override fun discardScheduledClicks() {
        playedClicks.clear()
    }

    override fun playCue(
        sampleId: String,
        accent: ClickAccent,
    ): AudioOutcome {
        playedCues += sampleId
        // The cue is recorded before the skipped outcome is returned, so callers see that nothing
        // played while tests still see the request.
        return AudioOutcome.skipped("audio nulo: la guia '$sampleId' no se reproduce")
    }

    override fun playTone(
        tone: ToneSpec,
        accent: ClickAccent,
    ): AudioOutcome {
        playedTones += tone
        return AudioOutcome.skipped("audio nulo: el tono no se reproduce")
    }

    /** Test hook: qué se pidió reproducir, en orden. */
    val scheduledClicks: List<ScheduledClick> get() = playedClicks.toList()
    val playedCueIds: List<String> get() = playedCues.toList()
    val playedToneSpecs: List<ToneSpec> get() = playedTones.toList()
}
