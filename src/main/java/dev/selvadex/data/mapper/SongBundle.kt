package dev.selvadex.data.mapper

import dev.selvadex.data.entity.ChordEventRow
import dev.selvadex.data.entity.SectionCueRow
import dev.selvadex.data.entity.SectionRow
import dev.selvadex.data.entity.SongCueRow
import dev.selvadex.data.entity.SongRow

/** The rows of one song together with its sections, chords, section cues and default cues. */
data class SongBundle(
    val song: SongRow,
    val sections: List<SectionRow>,
    val chords: List<ChordEventRow>,
    val sectionCues: List<SectionCueRow>,
    val defaultCues: List<SongCueRow>,
)
