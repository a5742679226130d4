/*
 * Builds a small live-show repertoire in memory and can write it into a real database. The popurrí
 * refers to the two songs by their ids, and the concert refers to "Son" and the popurrí the same
 * way. guardarEn writes the songs first, then the medley that names them, then the concert that
 * names the medley. The timings follow the object's own comment: one MTU is 125 ms, so a 4/4
 * measure holds 16 positions.
 */
package dev.selvadex.application.live

import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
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
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.ToneSpec

/**
 * Un concierto para tocar en directo a 120 BPM (un MTU = 125 ms): "Son" en 4/4 (Intro y Coro de dos
 * compases, 2 s cada compás) y el popurrí "Popurrí" (Vals en 3/4: A de dos compases y B de uno; y el
 * Coro de Son).
 */
internal object RepertorioDeDirecto {

    /**
     * Kept as a property so the same value sits in the intro cue's output.
     */
    val tonoDelCoro = ToneSpec(listOf(72), 200)

    /**
     * Chord positions are a 0-based measure index and then an MTU offset inside that measure.
     * ChordEvent(1, 8, "C") therefore sits 8 × 125 ms = 1 s into the chorus's second measure,
     * which is 3 s after the chorus starts. The intro carries the only cue, with an anticipation
     * of 1.
     */
    val son = Song(
        id = SongId("son"),
        title = "Son",
        sections = listOf(
            Section(
                SectionId("intro"), SectionKind.INTRO, "Intro", Duration.Measured(2),
                chords = listOf(ChordEvent(0, 0, "C"), ChordEvent(1, 0, "G")),
                cues = listOf(
                    Cue(
                        CueId("al-coro"), CueScope.SECTION, CueDestination.NextBoundary, CueCondition.Always,
                        CueOutput("Al coro", tone = tonoDelCoro), CueAnticipation(1),
                    ),
                ),
            ),
            Section(
                SectionId("coro"), SectionKind.CHORUS, "Coro", Duration.Measured(2),
                chords = listOf(ChordEvent(0, 0, "F"), ChordEvent(1, 8, "C")),
            ),
        ),
        baseTempo = Tempo.of(120),
        baseKey = null,
    )

    /**
     * With 12 MTU per 3/4 measure, a measure lasts 1.5 s at 120 BPM. Section A (two measures)
     * lasts 3 s and section B (one measure) lasts 1.5 s.
     */
    val vals = Song(
        id = SongId("vals"),
        title = "Vals",
        sections = listOf(
            Section(
                SectionId("a"), SectionKind.VERSE, "A", Duration.Measured(2),
                structure = MeasureStructure(TimeSignature(3, 4)),
                chords = listOf(ChordEvent(0, 0, "Dm")),
            ),
            Section(SectionId("b"), SectionKind.BRIDGE, "B", Duration.Measured(1), structure = MeasureStructure(TimeSignature(3, 4))),
        ),
        baseTempo = Tempo.of(120),
        baseKey = null,
    )

    /**
     * Each SourceRef names a song and its first and last section. g2 starts and ends on "coro", so
     * it takes only Son's chorus.
     */
    val popurri = Medley(
        id = MedleyId("popurri"),
        title = "Popurrí",
        segments = listOf(
            Segment(SegmentId("g1"), SourceRef(vals.id, SectionId("a"), SectionId("b"))),
            Segment(SegmentId("g2"), SourceRef(son.id, SectionId("coro"), SectionId("coro"))),
        ),
    )

    val concierto = Event(
        id = EventId("concierto"),
        title = "Concierto",
        items = listOf(
            EventItem(EventItemId("i1"), TargetRef.ToSong(son.id)),
            EventItem(EventItemId("i2"), TargetRef.ToMedley(popurri.id)),
        ),
    )

    /** Guarda el repertorio en la base real. */
    suspend fun guardarEn(db: ObyDatabase) {
        // The songs are saved before the medley and the concert that reference them by id.
        RoomSongRepository(db).save(son)
        RoomSongRepository(db).save(vals)
        RoomMedleyRepository(db).save(popurri)
        RoomEventRepository(db).save(concierto)
    }
}
