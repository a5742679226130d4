/*
 * abrirObyDatabase builds the Room database through ObyDatabaseFactory.configure, passing
 * ObyDatabase_Impl as the instance factory. RepertorioDePrueba holds a small repertoire whose
 * parts are linked by id. The popurrí takes ranges from both songs, and the concert points at the
 * Bolero and the popurrí. Together they fill in optional fields such as overrides, notes, cues,
 * time-signature changes and transitions.
 */
package dev.selvadex.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.db.ObyDatabaseFactory
import dev.selvadex.data.db.ObyDatabase_Impl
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
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.ToneSpec
import dev.selvadex.domain.music.Transition

/** La base de datos tal como la construye AppContainer (driver bundled, escalera de migraciones). */
internal fun abrirObyDatabase(nombre: String = ObyDatabase.NAME): ObyDatabase =
    ObyDatabaseFactory.configure(
        Room.databaseBuilder<ObyDatabase>(ApplicationProvider.getApplicationContext(), nombre) { ObyDatabase_Impl() },
    ).build()

/** Un repertorio pequeño pero completo: secciones, acordes, cambios de compás, cues y transiciones. */
internal object RepertorioDePrueba {

    // Every cue gets the same tone and an anticipation of 1, and its text is built from its id.
    // declaredInSectionId is set to "verso" only for SECTION scope and is null for every other
    // scope.
    private fun cue(id: String, scope: CueScope, destination: CueDestination, condition: CueCondition) = Cue(
        id = CueId(id),
        scope = scope,
        destination = destination,
        condition = condition,
        output = CueOutput("Atención: $id", tone = ToneSpec(listOf(60, 64), 300)),
        anticipation = CueAnticipation(1),
        declaredInSectionId = if (scope == CueScope.SECTION) SectionId("verso") else null,
    )

    // The verso has a 3/4 change at index 2, its third measure, and repeats twice. It holds two
    // SECTION cues: c1 fires on the last pass and c2 on occurrences 1 and 3. The coro uses 6/8
    // with 2 subdivisions and a tempo of 96. Final is open, and it comes last.
    val cancion = Song(
        id = SongId("bolero"),
        title = "Bolero",
        sections = listOf(
            Section(
                id = SectionId("verso"),
                kind = SectionKind.VERSE,
                name = "Verso",
                duration = Duration.Measured(4, listOf(MeasureChange(2, TimeSignature(3, 4)))),
                repeat = RepeatSpec(2),
                chords = listOf(ChordEvent(0, 0, "Am"), ChordEvent(0, 8, "E7", "G#"), ChordEvent(3, 0, "Dm", label = "fin")),
                cues = listOf(
                    cue("c1", CueScope.SECTION, CueDestination.BeforeSection(SectionId("coro")), CueCondition.OnLastPass),
                    cue("c2", CueScope.SECTION, CueDestination.NextBoundary, CueCondition.OnOccurrenceIndex(setOf(1, 3))),
                ),
                keyOverride = Key.parseOrNull("Dm"),
            ),
            Section(
                id = SectionId("coro"),
                kind = SectionKind.CHORUS,
                name = "Coro",
                duration = Duration.Measured(2),
                structure = MeasureStructure(TimeSignature(6, 8), subdivisions = 2),
                chords = listOf(ChordEvent(1, 0, "C")),
                tempoOverride = Tempo.of(96),
                notes = "más fuerte",
            ),
            Section(SectionId("final"), SectionKind.OUTRO, "Final", Duration.Open),
        ),
        baseTempo = Tempo.of(88),
        baseKey = Key.parseOrNull("Am"),
        defaultCues = listOf(
            cue("d1", CueScope.SONG_DEFAULT, CueDestination.BeforeSectionKind(SectionKind.CHORUS), CueCondition.Always),
        ),
        notes = "versión lenta",
    )

    // A one-section song with no key. Its section has the id "unica" and kind CHORUS.
    val otra = Song(
        id = SongId("cumbia"),
        title = "Cumbia",
        sections = listOf(Section(SectionId("unica"), SectionKind.CHORUS, "Coro", Duration.Measured(8))),
        baseTempo = Tempo.of(110),
        baseKey = null,
    )

    // g1 runs from verso to coro in the Bolero and ends with a cue transition. g2 takes the whole
    // of Cumbia and ends with a silence of 2. The whole medley overrides the tempo to 100.
    val popurri = Medley(
        id = MedleyId("popurri"),
        title = "Popurrí tropical",
        segments = listOf(
            Segment(
                SegmentId("g1"),
                SourceRef(cancion.id, SectionId("verso"), SectionId("coro")),
                transition = Transition.WithCue(
                    cue("t1", CueScope.MEDLEY_TRANSITION, CueDestination.NextBoundary, CueCondition.Always),
                ),
            ),
            Segment(SegmentId("g2"), SourceRef(otra.id, SectionId("unica"), SectionId("unica")), transition = Transition.WithSilence(2)),
        ),
        tempoOverride = Tempo.of(100),
        notes = "sin pausa",
    )

    // The song item sets a display name and a tempo override of 84, and the medley item sets a key
    // override.
    val concierto = Event(
        id = EventId("fiesta"),
        title = "Fiesta de mayo",
        items = listOf(
            EventItem(EventItemId("i1"), TargetRef.ToSong(cancion.id), displayName = "Bolero (abre)", tempoOverride = Tempo.of(84)),
            EventItem(EventItemId("i2"), TargetRef.ToMedley(popurri.id), keyOverride = Key.parseOrNull("G")),
        ),
        date = "2026-05-01",
        notes = "llevar atriles",
    )
}
