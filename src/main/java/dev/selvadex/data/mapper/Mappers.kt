/*
 * Converts songs, medleys, events and cues between nested domain objects and flat row objects, in
 * both directions. The toBundle functions write: they flatten an aggregate into one parent row
 * plus child rows, and each child gets a zero-based position from its list order. The fromRows
 * functions read: they sort children by that position and rebuild the nested objects. A cue is
 * split into type and value string columns by Cue.toColumns and rebuilt by cueFromColumns. Cue
 * output, measure changes and medley transition cues are stored as JSON text through the shared
 * cueJson instance. Most malformed stored values raise exceptions, but a few unknown codes fall
 * back to a default variant.
 */
package dev.selvadex.data.mapper

import dev.selvadex.data.entity.ChordEventRow
import dev.selvadex.data.entity.EventItemRow
import dev.selvadex.data.entity.EventRow
import dev.selvadex.data.entity.MedleyRow
import dev.selvadex.data.entity.SectionCueRow
import dev.selvadex.data.entity.SectionRow
import dev.selvadex.data.entity.SegmentRow
import dev.selvadex.data.entity.SongCueRow
import dev.selvadex.data.entity.SongRow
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
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.ToneSpec
import dev.selvadex.domain.music.Transition

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// --- resultado del Cue como JSON ---
private val cueJson = Json {
    // With ignoreUnknownKeys, decoding accepts JSON that has fields the DTOs do not declare
    // instead of failing.
    ignoreUnknownKeys = true
    // With encodeDefaults, fields whose value equals their default are still written, so the
    // stored JSON always lists every DTO field.
    encodeDefaults = true
}

/** Serializa el resultado del Cue. */
fun CueOutput.toDbJson(): String = cueJson.encodeToString(
    CueOutputDto.serializer(),
    CueOutputDto(
        visualText = visualText,
        audioPath = audioRef?.path,
        tone = tone?.let { ToneDto(it.midiNotes, it.durationMillis) },
    ),
)

/**
 * Reverses toDbJson. A null audioPath or tone in the JSON gives a null audioRef or tone. Malformed
 * JSON makes decodeFromString throw.
 */
fun cueOutputFromDbJson(json: String): CueOutput {
    val dto = cueJson.decodeFromString(CueOutputDto.serializer(), json)
    return CueOutput(
        visualText = dto.visualText,
        audioRef = dto.audioPath?.let(::AudioRef),
        tone = dto.tone?.let { ToneSpec(it.midiNotes, it.durationMillis) },
    )
}

// --- tonalidad y compás como texto ---
fun Key.toDbString(): String = toString()

/**
 * Null, empty or whitespace-only text returns null without calling the parser. Any other text
 * returns whatever Key.parseOrNull gives for it.
 */
fun keyFromDbString(text: String?): Key? =
    if (text.isNullOrBlank()) null else Key.parseOrNull(text)

/**
 * The stored form is numerator, slash, denominator, so six-eight becomes "6/8". This is the format
 * timeSignatureFromDbString reads back.
 */
fun TimeSignature.toDbString(): String = "$numerator/$denominator"

fun timeSignatureFromDbString(text: String): TimeSignature {
    // Splits on '/' and trims both parts before toInt. " 3 / 4 " gives 3 and 4. "3/4/4" fails the
    // require, and "3/x" throws NumberFormatException.
    val partes = text.split('/')
    require(partes.size == 2) { "Formula de compas invalida: '$text'" }
    return TimeSignature(partes[0].trim().toInt(), partes[1].trim().toInt())
}

// --- Cue (hora) ↔ columnas ---
fun Cue.toColumns(): CueColumns {
    // Each destination becomes a code name plus an optional value. NextBoundary has no value,
    // BeforeSection stores the section id, and BeforeSectionKind stores the SectionKind name that
    // cueFromColumns reads back with valueOf.
    val (destTipo, destValor) = when (val dest = destination) {
        CueDestination.NextBoundary -> DestinationCode.NEXT_BOUNDARY.name to null
        is CueDestination.BeforeSection -> DestinationCode.BEFORE_SECTION.name to dest.sectionId.value
        is CueDestination.BeforeSectionKind ->
            DestinationCode.BEFORE_SECTION_KIND.name to dest.kind.name
    }
    // Each condition maps to a ConditionCode name, and only OnOccurrenceIndex carries a value. Its
    // indices are sorted and comma-joined, so a given set always yields the same text: {3, 1}
    // becomes "1,3". An empty set is stored as an empty string and reads back as an empty set.
    val (condTipo, condValor) = when (val cond = condition) {
        CueCondition.Always -> ConditionCode.ALWAYS.name to null
        CueCondition.OnFirstPass -> ConditionCode.ON_FIRST_PASS.name to null
        CueCondition.OnLastPass -> ConditionCode.ON_LAST_PASS.name to null
        CueCondition.OnRepeat -> ConditionCode.ON_REPEAT.name to null
        is CueCondition.OnOccurrenceIndex ->
            ConditionCode.ON_OCCURRENCE_INDEX.name to
                cond.indices.sorted().joinToString(",")
    }
    // The output is nested as one JSON string through toDbJson rather than spread over further
    // columns.
    return CueColumns(
        destinationType = destTipo,
        destinationValue = destValor,
        conditionType = condTipo,
        conditionValue = condValor,
        anticipationMeasures = anticipation.measures,
        outputJson = output.toDbJson(),
    )
}

/**
 * Rebuilds a Cue from stored columns. The id, scope and declaring section are passed separately
 * because SectionCueRow, SongCueRow and CueColumnsDto each keep them beside the cue columns. An
 * unknown scope, destination or condition code makes valueOf throw IllegalArgumentException. A
 * null value column for a code that needs one fails its requireNotNull.
 */
fun cueFromColumns(
    id: String,
    scope: String,
    declaredInSectionId: String?,
    columns: CueColumns,
): Cue = Cue(
    id = CueId(id),
    scope = CueScope.valueOf(scope),
    destination = when (DestinationCode.valueOf(columns.destinationType)) {
        DestinationCode.NEXT_BOUNDARY -> CueDestination.NextBoundary
        DestinationCode.BEFORE_SECTION ->
            CueDestination.BeforeSection(
                SectionId(
                    requireNotNull(columns.destinationValue) { "BEFORE_SECTION sin valor" },
                ),
            )
        // The stored value must be an exact SectionKind constant name, as written by toColumns;
        // any other text throws.
        DestinationCode.BEFORE_SECTION_KIND ->
            CueDestination.BeforeSectionKind(
                SectionKind.valueOf(
                    requireNotNull(columns.destinationValue) { "BEFORE_SECTION_KIND sin valor" },
                ),
            )
    },
    condition = when (ConditionCode.valueOf(columns.conditionType)) {
        ConditionCode.ALWAYS -> CueCondition.Always
        ConditionCode.ON_FIRST_PASS -> CueCondition.OnFirstPass
        ConditionCode.ON_LAST_PASS -> CueCondition.OnLastPass
        ConditionCode.ON_REPEAT -> CueCondition.OnRepeat
        // Reads the comma list written by toColumns. Blank pieces are dropped and the rest
        // trimmed, so "1, 3," gives {1, 3}, and duplicates collapse into the set. A non-numeric
        // piece throws NumberFormatException.
        ConditionCode.ON_OCCURRENCE_INDEX -> CueCondition.OnOccurrenceIndex(
            requireNotNull(columns.conditionValue) { "ON_OCCURRENCE_INDEX sin valor" }
                .split(',')
                .filter { it.isNotBlank() }
                .map { it.trim().toInt() }
                .toSet(),
        )
    },
    output = cueOutputFromDbJson(columns.outputJson),
    anticipation = CueAnticipation(columns.anticipationMeasures),
    declaredInSectionId = declaredInSectionId?.let(::SectionId),
)

// --- Song (dominio) ↔ filas de la Partitura ---
fun Song.toBundle(): SongBundle {
    // These lists gather the child rows of all sections during a single pass over the sections.
    val seccionesRow = mutableListOf<SectionRow>()
    val acordesRow = mutableListOf<ChordEventRow>()
    val horasSeccionRow = mutableListOf<SectionCueRow>()

    // A section's index in the list becomes its stored position, which songFromRows sorts on to
    // restore the order.
    sections.forEachIndexed { posicion, seccion ->
        val temporal = seccion.duration as? Duration.Measured
        seccionesRow += SectionRow(
            id = seccion.id.value,
            songId = id.value,
            position = posicion,
            kind = seccion.kind.name,
            name = seccion.name,
            customLabel = seccion.customLabel,
            durationType = when (seccion.duration) {
                is Duration.Measured -> "MEASURED"
                is Duration.Open -> "OPEN"
            },
            measureCount = temporal?.measureCount,
            timeSignature = seccion.structure.timeSignature.toDbString(),
            measureChangesJson = encodeMeasureChanges(temporal?.changes ?: emptyList()),
            subdivisions = seccion.structure.subdivisions,
            repeatTimes = seccion.repeat.times,
            tempoOverride = seccion.tempoOverride?.bpm,
            keyOverride = seccion.keyOverride?.toDbString(),
            audioRef = seccion.audioRef?.path,
            notes = seccion.notes,
        )

        // A chord's position is its index within its own section, so positions restart at zero in
        // every section.
        seccion.chords.forEachIndexed { esquina, acorde ->
            acordesRow += ChordEventRow(
                sectionId = seccion.id.value,
                position = esquina,
                measureIndex = acorde.measureIndex,
                mtuInMeasure = acorde.mtuInMeasure,
                symbol = acorde.symbol,
                bassNote = acorde.bassNote,
                label = acorde.label,
            )
        }

        // Section cue rows have no position column. songFromRows keeps them in whatever order the
        // section cue rows are supplied.
        seccion.cues.forEach { hora ->
            val columnas = hora.toColumns()
            horasSeccionRow += SectionCueRow(
                id = hora.id.value,
                sectionId = seccion.id.value,
                scope = hora.scope.name,
                declaredInSectionId = hora.declaredInSectionId?.value,
                destinationType = columnas.destinationType,
                destinationValue = columnas.destinationValue,
                conditionType = columnas.conditionType,
                conditionValue = columnas.conditionValue,
                anticipationMeasures = columnas.anticipationMeasures,
                outputJson = columnas.outputJson,
            )
        }
    }

    // Song-wide default cues go into their own row type keyed by songId instead of a section id.
    val horasCancionRow = defaultCues.map { hora ->
        val columnas = hora.toColumns()
        SongCueRow(
            id = hora.id.value,
            songId = id.value,
            scope = hora.scope.name,
            declaredInSectionId = hora.declaredInSectionId?.value,
            destinationType = columnas.destinationType,
            destinationValue = columnas.destinationValue,
            conditionType = columnas.conditionType,
            conditionValue = columnas.conditionValue,
            anticipationMeasures = columnas.anticipationMeasures,
            outputJson = columnas.outputJson,
        )
    }

    return SongBundle(
        song = SongRow(
            id = id.value,
            title = title,
            baseTempo = baseTempo?.bpm,
            baseKey = baseKey?.toDbString(),
            audioRef = audioRef?.path,
            notes = notes,
        ),
        sections = seccionesRow,
        chords = acordesRow,
        sectionCues = horasSeccionRow,
        defaultCues = horasCancionRow,
    )
}

/**
 * Rebuilds a Song from flat rows. Chords and section cues are grouped by sectionId first, and each
 * section looks up its children by its own id. Rows whose sectionId matches no section are dropped
 * silently. A section with no matching rows gets empty chord and cue lists.
 */
fun songFromRows(
    song: SongRow,
    sections: List<SectionRow>,
    chords: List<ChordEventRow>,
    sectionCues: List<SectionCueRow>,
    defaultCues: List<SongCueRow>,
): Song {
    val acordesPorSeccion = chords.groupBy { it.sectionId }
    val horasPorSeccion = sectionCues.groupBy { it.sectionId }

    // Sections are ordered by stored position, not by the order in which the rows arrive.
    val secciones = sections.sortedBy { it.position }.map { fila ->
        val acordesSeccion = (acordesPorSeccion[fila.id] ?: emptyList())
            .sortedBy { it.position }
            .map {
                ChordEvent(
                    measureIndex = it.measureIndex,
                    mtuInMeasure = it.mtuInMeasure,
                    symbol = it.symbol,
                    bassNote = it.bassNote,
                    label = it.label,
                )
            }
        // Unlike chords, section cues are not sorted; they keep the order of the sectionCues list.
        val horasSeccion = (horasPorSeccion[fila.id] ?: emptyList()).map {
            cueFromColumns(
                id = it.id,
                scope = it.scope,
                declaredInSectionId = it.declaredInSectionId,
                columns = CueColumns(
                    destinationType = it.destinationType,
                    destinationValue = it.destinationValue,
                    conditionType = it.conditionType,
                    conditionValue = it.conditionValue,
                    anticipationMeasures = it.anticipationMeasures,
                    outputJson = it.outputJson,
                ),
            )
        }

        // Cualquier tipo distinto de OPEN se trata como MEASURED
        val duracion: Duration = if (fila.durationType == "OPEN") {
            Duration.Open
        } else {
            // A MEASURED section needs a measureCount. A null throws IllegalArgumentException
            // naming the section id. Measure changes come back sorted by measure index.
            Duration.Measured(
                measureCount = requireNotNull(fila.measureCount) {
                    "Seccion '${fila.id}' con durationType=MEASURED pero sin measureCount"
                },
                changes = decodeMeasureChanges(fila.measureChangesJson),
            )
        }

        // An invalid kind name or time signature text throws here, which aborts rebuilding the
        // whole song.
        Section(
            id = SectionId(fila.id),
            kind = SectionKind.valueOf(fila.kind),
            name = fila.name,
            customLabel = fila.customLabel,
            duration = duracion,
            structure = MeasureStructure(
                timeSignature = timeSignatureFromDbString(fila.timeSignature),
                subdivisions = fila.subdivisions,
            ),
            repeat = RepeatSpec(fila.repeatTimes),
            chords = acordesSeccion,
            cues = horasSeccion,
            tempoOverride = fila.tempoOverride?.let(Tempo::of),
            keyOverride = keyFromDbString(fila.keyOverride),
            audioRef = fila.audioRef?.let(::AudioRef),
            notes = fila.notes,
        )
    }

    // Default cues keep the order of the defaultCues list, since SongCueRow carries no position.
    return Song(
        id = SongId(song.id),
        title = song.title,
        baseTempo = song.baseTempo?.let(Tempo::of),
        baseKey = keyFromDbString(song.baseKey),
        sections = secciones,
        defaultCues = defaultCues.map {
            cueFromColumns(
                id = it.id,
                scope = it.scope,
                declaredInSectionId = it.declaredInSectionId,
                columns = CueColumns(
                    destinationType = it.destinationType,
                    destinationValue = it.destinationValue,
                    conditionType = it.conditionType,
                    conditionValue = it.conditionValue,
                    anticipationMeasures = it.anticipationMeasures,
                    outputJson = it.outputJson,
                ),
            )
        },
        audioRef = song.audioRef?.let(::AudioRef),
        notes = song.notes,
    )
}

// --- Medley (dominio) ↔ filas ---
internal fun Medley.toBundle(): MedleyBundle = MedleyBundle(
    medley = MedleyRow(
        id = id.value,
        title = title,
        tempoOverride = tempoOverride?.bpm,
        keyOverride = keyOverride?.toDbString(),
        notes = notes,
    ),
    segments = segments.mapIndexed { posicion, segmento ->
        SegmentRow(
            id = segmento.id.value,
            medleyId = id.value,
            position = posicion,
            sourceSongId = segmento.source.songId.value,
            startSectionId = segmento.source.startSectionId.value,
            endSectionId = segmento.source.endSectionId.value,
            repeatTimes = segmento.repeat.times,
            transitionType = when (segmento.transition) {
                is Transition.Direct -> "DIRECT"
                is Transition.WithSilence -> "WITH_SILENCE"
                is Transition.Manual -> "MANUAL"
                is Transition.WithCue -> "WITH_CUE"
            },
            transitionValue = when (val t = segmento.transition) {
                is Transition.WithSilence -> t.measures
                else -> null
            },
            transitionCueJson = when (val t = segmento.transition) {
                is Transition.WithCue -> encodeCueColumns(t.cue)
                else -> null
            },
            tempoOverride = segmento.tempoOverride?.bpm,
            keyOverride = segmento.keyOverride?.toDbString(),
        )
    },
)

/**
 * Segments are ordered by stored position. WITH_SILENCE requires transitionValue, and WITH_CUE
 * requires transitionCueJson, which is decoded by cueFromEncodedColumns. Either missing value
 * throws with the segment id in the message.
 */
fun medleyFromRows(medley: MedleyRow, segments: List<SegmentRow>): Medley = Medley(
    id = MedleyId(medley.id),
    title = medley.title,
    segments = segments.sortedBy { it.position }.map { segmento ->
        Segment(
            id = SegmentId(segmento.id),
            source = SourceRef(
                songId = SongId(segmento.sourceSongId),
                startSectionId = SectionId(segmento.startSectionId),
                endSectionId = SectionId(segmento.endSectionId),
            ),
            repeat = RepeatSpec(segmento.repeatTimes),
            // Tipos desconocidos (y DIRECT) se leen como transicion directa
            transition = when (segmento.transitionType) {
                "WITH_SILENCE" -> Transition.WithSilence(
                    requireNotNull(segmento.transitionValue) {
                        "WITH_SILENCE sin valor en '${segmento.id}'"
                    },
                )
                "MANUAL" -> Transition.Manual
                "WITH_CUE" -> Transition.WithCue(
                    cueFromEncodedColumns(
                        requireNotNull(segmento.transitionCueJson) {
                            "WITH_CUE sin cue en '${segmento.id}'"
                        },
                    ),
                )
                else -> Transition.Direct
            },
            tempoOverride = segmento.tempoOverride?.let(Tempo::of),
            keyOverride = keyFromDbString(segmento.keyOverride),
        )
    },
    tempoOverride = medley.tempoOverride?.let(Tempo::of),
    keyOverride = keyFromDbString(medley.keyOverride),
    notes = medley.notes,
)

// --- Event (dominio) ↔ filas ---
internal fun Event.toBundle(): EventBundle = EventBundle(
    event = EventRow(
        id = id.value,
        title = title,
        date = date,
        notes = notes,
    ),
    items = items.mapIndexed { posicion, item ->
        EventItemRow(
            id = item.id.value,
            eventId = id.value,
            position = posicion,
            targetKind = when (item.target) {
                is TargetRef.ToSong -> "SONG"
                is TargetRef.ToMedley -> "MEDLEY"
            },
            targetId = when (val destino = item.target) {
                is TargetRef.ToSong -> destino.songId.value
                is TargetRef.ToMedley -> destino.medleyId.value
            },
            displayName = item.displayName,
            notes = item.notes,
            tempoOverride = item.tempoOverride?.bpm,
            keyOverride = item.keyOverride?.toDbString(),
        )
    },
)

/**
 * Items are ordered by stored position. Only the exact text "MEDLEY" produces a medley target.
 */
fun eventFromRows(event: EventRow, items: List<EventItemRow>): Event = Event(
    id = EventId(event.id),
    title = event.title,
    items = items.sortedBy { it.position }.map { item ->
        EventItem(
            id = EventItemId(item.id),
            target = if (item.targetKind == "MEDLEY") {
                TargetRef.ToMedley(MedleyId(item.targetId))
            } else {
                // Every targetKind other than "MEDLEY" ends up here, including "SONG" and any
                // misspelled kind, so all of them become a song reference with the same id.
                TargetRef.ToSong(SongId(item.targetId))
            },
            displayName = item.displayName,
            notes = item.notes,
            tempoOverride = item.tempoOverride?.let(Tempo::of),
            keyOverride = keyFromDbString(item.keyOverride),
        )
    },
    date = event.date,
    notes = event.notes,
)

// --- Cue suelta serializada en JSON (horas de transicion de medley) ---
fun encodeCueColumns(cue: Cue): String {
    // Packs the cue's columns together with its id, scope and declaring section into one JSON
    // object. This lets a medley transition cue fit in the single transitionCueJson column of a
    // segment row.
    val columnas = cue.toColumns()
    return cueJson.encodeToString(
        CueColumnsDto.serializer(),
        CueColumnsDto(
            id = cue.id.value,
            scope = cue.scope.name,
            destinationType = columnas.destinationType,
            destinationValue = columnas.destinationValue,
            conditionType = columnas.conditionType,
            conditionValue = columnas.conditionValue,
            anticipationMeasures = columnas.anticipationMeasures,
            outputJson = columnas.outputJson,
            declaredInSectionId = cue.declaredInSectionId?.value,
        ),
    )
}

/**
 * Reverses encodeCueColumns. Malformed JSON throws from decodeFromString, and bad codes or missing
 * values then fail exactly as in cueFromColumns.
 */
fun cueFromEncodedColumns(encoded: String): Cue {
    val dto = cueJson.decodeFromString(CueColumnsDto.serializer(), encoded)
    return cueFromColumns(
        id = dto.id,
        scope = dto.scope,
        declaredInSectionId = dto.declaredInSectionId,
        columns = CueColumns(
            destinationType = dto.destinationType,
            destinationValue = dto.destinationValue,
            conditionType = dto.conditionType,
            conditionValue = dto.conditionValue,
            anticipationMeasures = dto.anticipationMeasures,
            outputJson = dto.outputJson,
        ),
    )
}

// --- measureChanges ↔ JSON (detalle interno de una seccion, no va a otra tabla) ---
fun encodeMeasureChanges(changes: List<MeasureChange>): String? =
    if (changes.isEmpty()) {
        // An empty list is stored as null rather than as an empty JSON array. decodeMeasureChanges
        // turns null or blank text back into an empty list.
        null
    } else {
        cueJson.encodeToString(
            ListSerializer(MeasureChangeDbDto.serializer()),
            changes.sortedBy { it.atMeasureIndex }.map {
                MeasureChangeDbDto(it.atMeasureIndex, it.timeSignature.toDbString())
            },
        )
    }

/**
 * The decoded list is sorted again, so the order holds even for JSON that was not written by
 * encodeMeasureChanges. Bad time signature text throws from timeSignatureFromDbString.
 */
fun decodeMeasureChanges(json: String?): List<MeasureChange> =
    if (json.isNullOrBlank()) {
        emptyList()
    } else {
        cueJson.decodeFromString(ListSerializer(MeasureChangeDbDto.serializer()), json)
            .sortedBy { it.at }
            .map { MeasureChange(it.at, timeSignatureFromDbString(it.timeSignature)) }
    }
