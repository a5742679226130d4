package dev.selvadex.application.live

import dev.selvadex.domain.music.desplazamientoEnElPulso
import dev.selvadex.domain.music.pulsoDeLaPosicion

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
                        pulsoDeLaPosicion(grouping, c.mtuInMeasure) == beatIndex
                }
                .sortedBy { it.mtuInMeasure }
                .map {
                    LiveChordStart(
                        it.display,
                        it.mtuInMeasure,
                        desplazamientoEnElPulso(grouping, it.mtuInMeasure),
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
            display = next.display,
            beatNumber = beatNumber,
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
