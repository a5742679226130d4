package dev.selvadex.timing.clock

import dev.selvadex.domain.music.TempoUnit

/** Un tramo con tempo constante. */
internal data class TempoSegment(
    val anchorOffset: Int,
    val anchorQ: Long,
    val tempoBpm: Int,
    val subdivisions: Int,
    val tempoUnit: TempoUnit,
)
