package dev.selvadex.domain.music

/**
 * Inclusive bounds for Tempo; changing them changes which BPM values Tempo accepts.
 */
const val MIN_BPM = 20

const val MAX_BPM = 400

/**
 * La figura de un tempo a partir de la denominación del compás.
 *
 * Regla: métrica COMPUESTA (6/8, 9/8, 12/8 — ver [BeatGrouping.isCompound]) →
 * `12/D` negras (el beat con puntillo: en 6/8, la negra con puntillo);
 * métrica SIMPLE → la negra ([TempoUnit.QUARTER]).
 */
fun TimeSignature.tempoUnit(): TempoUnit =
    if (BeatGrouping.isCompound(this)) TempoUnit(12, denominator) else TempoUnit.QUARTER
