/*
 * Turns deserialized DTO records into domain model objects, with one function per type. Each
 * parent converts its children by calling the matching function: song uses section and cue, medley
 * uses segment (which may use cue for a transition), and event uses item. String type tags pick a
 * variant by exact match, and unmatched or null tags fall back to a default. Enum names go through
 * valueOf, and missing required values stop the whole conversion with an IllegalArgumentException.
 */
package dev.selvadex.data.serialization

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.AudioRef
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueAnticipation
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.CueOutput
import dev.selvadex.domain.music.CueScope
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.ToneSpec
import dev.selvadex.domain.music.Transition

/**
 * Holds no state, so the functions can be called in any order and each result depends only on its
 * argument.
 */
object DtoToDomain {

    /**
     * A failure while converting any section or default cue aborts the whole song. Absent optional
     * values such as baseTempo stay null rather than getting defaults.
     */
    fun song(dto: SongDto): Song = Song(
        id = SongId(dto.id),
        title = dto.title,
        sections = dto.sections.map(::section),
        baseTempo = dto.baseTempo?.let(Tempo::of),
        baseKey = dto.baseKey?.let(Key::parseOrNull),
        defaultCues = dto.defaultCues.map(::cue),
        audioRef = dto.audioRef?.let(::AudioRef),
        notes = dto.notes,
    )

    /**
     * Only the exact string "OPEN" gives an open duration. Any other durationType, including null
     * or "open", is treated as measured and then needs measureCount, or requireNotNull throws.
     * SectionKind.valueOf throws on a kind name that is not declared.
     */
    fun section(dto: SectionDto): Section = Section(
        id = SectionId(dto.id),
        kind = SectionKind.valueOf(dto.kind),
        name = dto.name,
        customLabel = dto.customLabel,
        duration = if (dto.durationType == "OPEN") Duration.Open
        else Duration.Measured(
            measureCount = requireNotNull(dto.measureCount) {
                "Seccion '${dto.id}' con durationType=MEASURED pero sin measureCount"
            },
            changes = dto.measureChanges.map { change ->
                MeasureChange(change.atMeasureIndex, parseTimeSignature(change.timeSignature))
            },
        ),
        structure = MeasureStructure(
            timeSignature = parseTimeSignature(dto.timeSignature),
            subdivisions = dto.subdivisions,
        ),
        repeat = RepeatSpec(dto.repeatTimes),
        chords = dto.chords.map { chord ->
            ChordEvent(
                measureIndex = chord.measureIndex,
                mtuInMeasure = chord.mtuInMeasure,
                symbol = chord.symbol,
                bassNote = chord.bassNote,
                label = chord.label,
            )
        },
        cues = dto.cues.map(::cue),
        tempoOverride = dto.tempoOverride?.let(Tempo::of),
        keyOverride = dto.keyOverride?.let(Key::parseOrNull),
        audioRef = dto.audioRef?.let(::AudioRef),
        notes = dto.notes,
    )

    /**
     * An unmatched or null destinationType becomes NextBoundary, and an unmatched conditionType
     * becomes Always, so a typo quietly changes behaviour instead of failing. conditionValues [1,
     * 1, 3] becomes the set {1, 3}. An empty toneNotes list leaves tone null, and
     * toneDurationMillis is then ignored.
     */
    fun cue(dto: CueDto): Cue = Cue(
        id = CueId(dto.id),
        scope = CueScope.valueOf(dto.scope),
        destination = when (dto.destinationType) {
            "BEFORE_SECTION" -> CueDestination.BeforeSection(SectionId(requireNotNull(dto.destinationValue) { "BEFORE_SECTION sin valor" }))
            "BEFORE_SECTION_KIND" -> CueDestination.BeforeSectionKind(SectionKind.valueOf(requireNotNull(dto.destinationValue) { "BEFORE_SECTION_KIND sin valor" }))
            else -> CueDestination.NextBoundary
        },
        condition = when (dto.conditionType) {
            "ON_LAST_PASS" -> CueCondition.OnLastPass
            "ON_REPEAT" -> CueCondition.OnRepeat
            "ON_OCCURRENCE_INDEX" -> CueCondition.OnOccurrenceIndex(dto.conditionValues.toSet())
            "ON_FIRST_PASS" -> CueCondition.OnFirstPass
            else -> CueCondition.Always
        },
        output = CueOutput(
            visualText = dto.visualText,
            audioRef = dto.audioRef?.let(::AudioRef),
            tone = dto.toneNotes.takeIf { it.isNotEmpty() }?.let { ToneSpec(it, dto.toneDurationMillis) },
        ),
        anticipation = CueAnticipation(dto.anticipationMeasures),
        declaredInSectionId = dto.declaredInSectionId?.let(::SectionId),
    )

    /**
     * Segments are converted in stored order, and an invalid segment aborts the whole medley.
     */
    fun medley(dto: MedleyDto): Medley = Medley(
        id = MedleyId(dto.id),
        title = dto.title,
        segments = dto.segments.map(::segment),
        tempoOverride = dto.tempoOverride?.let(Tempo::of),
        keyOverride = dto.keyOverride?.let(Key::parseOrNull),
        notes = dto.notes,
    )

    /**
     * A WITH_CUE transition reuses cue, so its cue data follows the same fallbacks and checks. Any
     * transitionType other than the three listed, including null, becomes Direct.
     */
    fun segment(dto: SegmentDto): Segment = Segment(
        id = SegmentId(dto.id),
        source = SourceRef(SongId(dto.sourceSongId), SectionId(dto.startSectionId), SectionId(dto.endSectionId)),
        repeat = RepeatSpec(dto.repeatTimes),
        transition = when (dto.transitionType) {
            "MANUAL" -> Transition.Manual
            "WITH_CUE" -> Transition.WithCue(cue(requireNotNull(dto.transitionCue) { "WITH_CUE sin cue" }))
            "WITH_SILENCE" -> Transition.WithSilence(requireNotNull(dto.transitionSilenceMeasures) { "WITH_SILENCE sin valor" })
            else -> Transition.Direct
        },
        tempoOverride = dto.tempoOverride?.let(Tempo::of),
        keyOverride = dto.keyOverride?.let(Key::parseOrNull),
    )

    /**
     * The date is passed through unchanged, and items keep their stored order.
     */
    fun event(dto: EventDto): Event = Event(
        id = EventId(dto.id),
        title = dto.title,
        items = dto.items.map(::item),
        date = dto.date,
        notes = dto.notes,
    )

    /**
     * Any targetKind other than exactly "MEDLEY", for example null or "medley", makes targetId a
     * song id.
     */
    fun item(dto: EventItemDto): EventItem = EventItem(
        id = EventItemId(dto.id),
        target = if (dto.targetKind == "MEDLEY") TargetRef.ToMedley(MedleyId(dto.targetId)) else TargetRef.ToSong(SongId(dto.targetId)),
        displayName = dto.displayName,
        notes = dto.notes,
        tempoOverride = dto.tempoOverride?.let(Tempo::of),
        keyOverride = dto.keyOverride?.let(Key::parseOrNull),
    )
}
