/*
 * Converts domain music objects (songs, sections, cues, medleys, segments, events and event items)
 * into flat DTOs, unwrapping id, tempo and audio wrappers into raw values and writing keys and
 * time signatures as their toString text. Each sealed variant becomes a fixed string tag plus
 * optional value fields, so every when must cover all subtypes. Larger mappers delegate to smaller
 * ones by function reference: song maps its sections and default cues, section reuses cue, medley
 * maps segments, segment maps its transition cue, and event maps items. The functions hold no
 * state and can be called in any order.
 */
package dev.selvadex.data.serialization

import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Transition

/**
 * Domain-Modell → DTO-Schicht.
 */
object DomainToDto {

    /**
     * Absent tempo, key or audio stays null in the DTO rather than being defaulted.
     */
    fun song(song: Song): SongDto = SongDto(
        id = song.id.value,
        title = song.title,
        baseTempo = song.baseTempo?.bpm,
        baseKey = song.baseKey?.toString(),
        audioRef = song.audioRef?.path,
        notes = song.notes,
        sections = song.sections.map(::section),
        defaultCues = song.defaultCues.map(::cue)
    )

    fun section(section: Section): SectionDto {
        // The tag only records which duration variant is present; the measured details are read
        // separately below.
        val durationKind = when (section.duration) {
            is Duration.Measured -> "MEASURED"
            is Duration.Open -> "OPEN"
        }
        // The safe cast yields null for an open duration, which leaves measureCount null and
        // measureChanges an empty list.
        val measured = section.duration as? Duration.Measured
        return SectionDto(
            id = section.id.value,
            kind = section.kind.name,
            name = section.name,
            customLabel = section.customLabel,
            durationType = durationKind,
            measureCount = measured?.measureCount,
            measureChanges = measured?.changes?.map {
                // Each change keeps its measure index and stores the time signature as its
                // toString text.
                MeasureChangeDto(it.atMeasureIndex, it.timeSignature.toString())
            } ?: emptyList(),
            timeSignature = section.structure.timeSignature.toString(),
            subdivisions = section.structure.subdivisions,
            repeatTimes = section.repeat.times,
            chords = section.chords.map {
                // The arguments are positional, so their order must match the ChordDto
                // constructor's parameter order.
                ChordDto(it.measureIndex, it.mtuInMeasure, it.symbol, it.bassNote, it.label)
            },
            cues = section.cues.map(::cue),
            tempoOverride = section.tempoOverride?.bpm,
            keyOverride = section.keyOverride?.toString(),
            audioRef = section.audioRef?.path,
            notes = section.notes
        )
    }

    fun cue(cue: Cue): CueDto {
        // NextBoundary carries no value, BeforeSection stores the section id, and
        // BeforeSectionKind stores the enum name.
        val (destKind, destId) = when (val d = cue.destination) {
            is CueDestination.NextBoundary        -> "NEXT_BOUNDARY" to null
            is CueDestination.BeforeSection       -> "BEFORE_SECTION" to d.sectionId.value
            is CueDestination.BeforeSectionKind   -> "BEFORE_SECTION_KIND" to d.kind.name
        }
        // Only OnOccurrenceIndex carries values, sorted ascending, so indices {3, 1} are written
        // as [1, 3] regardless of input order.
        val (condKind, indices) = when (val cond = cue.condition) {
            is CueCondition.Always               -> "ALWAYS" to null
            is CueCondition.OnFirstPass          -> "ON_FIRST_PASS" to null
            is CueCondition.OnLastPass           -> "ON_LAST_PASS" to null
            is CueCondition.OnRepeat             -> "ON_REPEAT" to null
            is CueCondition.OnOccurrenceIndex    -> "ON_OCCURRENCE_INDEX" to cond.indices.sorted()
        }
        // Without a tone, toneNotes becomes an empty list and toneDurationMillis falls back to
        // 250; conditions without indices also get an empty list.
        return CueDto(
            id = cue.id.value,
            scope = cue.scope.name,
            destinationType = destKind,
            destinationValue = destId,
            conditionType = condKind,
            conditionValues = indices ?: emptyList(),
            anticipationMeasures = cue.anticipation.measures,
            visualText = cue.output.visualText,
            audioRef = cue.output.audioRef?.path,
            toneNotes = cue.output.tone?.midiNotes ?: emptyList(),
            toneDurationMillis = cue.output.tone?.durationMillis ?: 250,
            declaredInSectionId = cue.declaredInSectionId?.value
        )
    }

    fun medley(medley: Medley): MedleyDto = MedleyDto(
        id = medley.id.value,
        title = medley.title,
        tempoOverride = medley.tempoOverride?.bpm,
        keyOverride = medley.keyOverride?.toString(),
        notes = medley.notes,
        segments = medley.segments.map(::segment)
    )

    /**
     * Segment maps its transition to a string tag plus optional silence-length and cue fields.
     */
    fun segment(segment: Segment): SegmentDto {
        // The val is assigned exactly once in each branch, so the exhaustive when guarantees it is
        // set before use.
        val transitionKind: String
        // Stays null unless the transition is WithSilence.
        var silenceMeasures: Int? = null
        // Stays null unless the transition is WithCue, which reuses the same cue mapping as
        // sections.
        var cueDto: CueDto? = null
        when (val t = segment.transition) {
            is Transition.Direct       -> transitionKind = "DIRECT"
            is Transition.WithSilence  -> { transitionKind = "WITH_SILENCE"; silenceMeasures = t.measures }
            is Transition.Manual       -> transitionKind = "MANUAL"
            is Transition.WithCue      -> { transitionKind = "WITH_CUE"; cueDto = cue(t.cue) }
        }
        // The segment source is flattened into three separate ids for the song, start section and
        // end section.
        return SegmentDto(
            id = segment.id.value,
            sourceSongId = segment.source.songId.value,
            startSectionId = segment.source.startSectionId.value,
            endSectionId = segment.source.endSectionId.value,
            repeatTimes = segment.repeat.times,
            transitionType = transitionKind,
            transitionSilenceMeasures = silenceMeasures,
            transitionCue = cueDto,
            tempoOverride = segment.tempoOverride?.bpm,
            keyOverride = segment.keyOverride?.toString()
        )
    }

    /**
     * The date is copied without conversion, unlike the wrapped ids and tempos.
     */
    fun event(event: Event): EventDto = EventDto(
        id = event.id.value,
        title = event.title,
        date = event.date,
        notes = event.notes,
        items = event.items.map(::item)
    )

    fun item(item: EventItem): EventItemDto {
        // The target becomes a SONG or MEDLEY tag paired with the raw id of the referenced song or
        // medley.
        val (kind, id) = when (val t = item.target) {
            is TargetRef.ToSong   -> "SONG" to t.songId.value
            is TargetRef.ToMedley -> "MEDLEY" to t.medleyId.value
        }
        return EventItemDto(
            id = item.id.value,
            targetKind = kind,
            targetId = id,
            displayName = item.displayName,
            notes = item.notes,
            tempoOverride = item.tempoOverride?.bpm,
            keyOverride = item.keyOverride?.toString()
        )
    }
}
