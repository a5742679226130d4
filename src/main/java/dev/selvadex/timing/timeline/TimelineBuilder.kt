package dev.selvadex.timing.timeline

import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.CueScope
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.KeyOrigin
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.music.Transition
import dev.selvadex.domain.music.mtuLength
import dev.selvadex.domain.music.mtuPerMeasureAt
import dev.selvadex.domain.music.precedence
import dev.selvadex.domain.music.timeSignatureAt
import dev.selvadex.domain.music.tempoUnit
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Constructor de Timeline. **Funcion pura**: recibe la [Event] y el
 * [TimelineContent] (catalogos resueltos por el llamador) y devuelve un
 * [TimelineBuildResult]; **no toca I/O**.
 *
 * Si el Evento esta vacio, o si detecta un item no resuelto o una referencia
 * no ejecutable, responde [TimelineBuildResult.Impossible].
 */
object TimelineBuilder {

    /**
     * Expande y materializa el [event] contra el [content]. [tempoOverrides]
     * son overrides vivos por `EventItemId`; tienen **la maxima precedencia**
     * (sobre el tempo del EventItem y de toda la jerarquia de Song) y se
     * reflejan en el [TimelineElement] materializado (`tempo` + `tempoOrigin=
     * LIVE_OVERRIDE`).
     */
    fun build(
        event: Event,
        content: TimelineContent,
        tempoOverrides: Map<EventItemId, Tempo> = emptyMap(),
    ): TimelineBuildResult {
        // An empty event is rejected before any catalog lookup.
        if (event.items.isEmpty()) {
            return TimelineBuildResult.Impossible(
                ValidationResult.of(listOf(ValidationIssue.EmptyEvent(event.id.value))),
            )
        }

        // All issues are gathered rather than stopping at the first one, so the result lists every
        // faulty item.
        val issues = mutableListOf<ValidationIssue>()
        val elements = mutableListOf<TimelineElement>()

        // Cada item no resuelto o no ejecutable se reporta como issue; el
        // Timeline solo se construye si no queda ninguno.
        for ((itemIndex, item) in event.items.withIndex()) {
            // Null when the item has no live override; a live override outranks every other tempo
            // level.
            val liveOverride = tempoOverrides[item.id]
            when (val target = item.target) {
                is TargetRef.ToMedley -> {
                    val medley = content.medley(target.medleyId)
                    if (medley == null) {
                        issues += ValidationIssue.UnresolvedEventItem(
                            event.id.value, item.id.value, target.medleyId.value,
                        )
                    } else if (!medley.isExecutable()) {
                        issues += ValidationIssue.NonExecutableEventItem(
                            event.id.value, item.id.value, target.medleyId.value,
                        )
                    } else {
                        val element = buildMedleyElement(
                            itemIndex = itemIndex,
                            item = item,
                            medley = medley,
                            content = content,
                            liveOverride = liveOverride,
                        )
                        // A null here means a missing segment, song or section reference, an empty
                        // song list, or no effective tempo. It is reported as non-executable even
                        // though medley.isExecutable was true.
                        if (element == null) {
                            issues += ValidationIssue.NonExecutableEventItem(
                                event.id.value, item.id.value, target.medleyId.value,
                            )
                        } else {
                            elements += element
                        }
                    }
                }
                is TargetRef.ToSong -> {
                    val song = content.song(target.songId)
                    if (song == null) {
                        issues += ValidationIssue.UnresolvedEventItem(
                            event.id.value, item.id.value, target.songId.value,
                        )
                    } else if (!song.isExecutable()) {
                        issues += ValidationIssue.NonExecutableEventItem(
                            event.id.value, item.id.value, target.songId.value,
                        )
                    } else {
                        elements += buildSongElement(
                            itemIndex = itemIndex,
                            item = item,
                            song = song,
                            liveOverride = liveOverride,
                        )
                    }
                }
            }
        }

        // A single issue discards every element already built; Built is only returned when all
        // items succeed.
        if (issues.isNotEmpty()) return TimelineBuildResult.Impossible(ValidationResult.of(issues))
        return TimelineBuildResult.Built(Timeline(elements))
    }

    // ----- Resolucion de efectivos -----

    /**
     * Resuelve el tempo efectivo por jerarquia PLANA live>item>medley>segment>
     * section>song (mas alto gana). Cada nivel aporta su `tempoOverride`
     * nullable. Devuelve el `Tempo` efectivo y su `origin`; `null` si ningun
     * nivel lo provee. Funcion pura.
     */
    private fun resolveTempo(
        liveOverride: Tempo?,
        itemOverride: Tempo?,
        medleyOverride: Tempo?,
        segmentOverride: Tempo?,
        sectionOverride: Tempo?,
        songBase: Tempo?,
    ): Pair<Tempo, TempoOrigin>? = when {
        // Branch order is the precedence: the first non-null level wins.
        liveOverride != null -> liveOverride to TempoOrigin.LIVE_OVERRIDE
        itemOverride != null -> itemOverride to TempoOrigin.EVENT_ITEM
        medleyOverride != null -> medleyOverride to TempoOrigin.MEDLEY
        segmentOverride != null -> segmentOverride to TempoOrigin.SEGMENT
        sectionOverride != null -> sectionOverride to TempoOrigin.SECTION
        songBase != null -> songBase to TempoOrigin.SONG
        else -> null
    }

    /**
     * Resuelve la key efectiva por jerarquia PLANA item>medley>segment>section>
     * song-base (mas alto gana). Devuelve el `Key` efectivo y su `origin`;
     * `null` si ningun nivel la provee (los llamadores caen a `Key.DEFAULT`/
     * `KeyOrigin.SONG`). Funcion pura.
     */
    private fun resolveKey(
        itemOverride: dev.selvadex.domain.music.Key?,
        medleyOverride: dev.selvadex.domain.music.Key?,
        segmentOverride: dev.selvadex.domain.music.Key?,
        sectionOverride: dev.selvadex.domain.music.Key?,
        songBase: dev.selvadex.domain.music.Key?,
    ): Pair<dev.selvadex.domain.music.Key, KeyOrigin>? = when {
        // Same ladder as tempo, minus the live level.
        itemOverride != null -> itemOverride to KeyOrigin.EVENT_ITEM
        medleyOverride != null -> medleyOverride to KeyOrigin.MEDLEY
        segmentOverride != null -> segmentOverride to KeyOrigin.SEGMENT
        sectionOverride != null -> sectionOverride to KeyOrigin.SECTION
        songBase != null -> songBase to KeyOrigin.SONG
        else -> null
    }

    /**
     * Precondition: the song has at least one section, since first() throws on an empty list.
     */
    private fun buildSongElement(
        itemIndex: Int,
        item: EventItem,
        song: Song,
        liveOverride: Tempo?,
    ): TimelineElement {
        // Seccion usada para los efectivos por jerarquia: la primera
        // seccion del arreglo del Song.
        val firstSection = song.sections.first()
        // Songs have no medley or segment level. When nothing provides a tempo, Tempo.DEFAULT is
        // used with origin SONG, so origin SONG does not prove the song set one.
        val tempo = resolveTempo(
            liveOverride = liveOverride,
            itemOverride = item.tempoOverride,
            medleyOverride = null,
            segmentOverride = null,
            sectionOverride = firstSection.tempoOverride,
            songBase = song.baseTempo,
        ) ?: (Tempo.DEFAULT to TempoOrigin.SONG)
        val key = resolveKey(
            itemOverride = item.keyOverride,
            medleyOverride = null,
            segmentOverride = null,
            sectionOverride = firstSection.keyOverride,
            songBase = song.baseKey,
        ) ?: (Key.DEFAULT to KeyOrigin.SONG)

        // Cada item empieza su conteo de MTU en 0.
        val pairs = expand(song.sections, 1, medleyId = null)
        // No transitions, so every occurrence is Direct; the single song owns every section.
        val occurrences = materialise(
            pairs = pairs,
            transitions = emptyMap(),
            owners = listOf(song),
        )

        return TimelineElement(
            itemIndex = itemIndex,
            itemId = item.id,
            target = item.target,
            title = item.displayName ?: song.title,
            occurrences = occurrences,
            effectiveTempo = tempo.first,
            key = key.first,
            tempoOrigin = tempo.second,
            keyOrigin = key.second,
        )
    }

    private fun buildMedleyElement(
        itemIndex: Int,
        item: EventItem,
        medley: Medley,
        content: TimelineContent,
        liveOverride: Tempo?,
    ): TimelineElement? {
        val firstSegment = medley.segments.firstOrNull() ?: return null
        val songs = content.songsOf(medley)
        if (songs.isEmpty()) return null
        // With duplicate song ids, associateBy keeps the last one.
        val songById = songs.associateBy { it.id }
        // The head song and section feed only the effective tempo and key, not the expansion.
        val headSong = songById[firstSegment.source.songId] ?: return null
        val headSection = headSong.sectionById(firstSegment.source.startSectionId) ?: return null

        // Efectivos por jerarquia de tempo PLANA: live>item>medley>
        // segment>section-base>song-base (mas alto gana) siguiendo la
        // referencia fuente del primer segment (`source.startSectionId`).
        val tempo = resolveTempo(
            liveOverride = liveOverride,
            itemOverride = item.tempoOverride,
            medleyOverride = medley.tempoOverride,
            segmentOverride = firstSegment.tempoOverride,
            sectionOverride = headSection.tempoOverride,
            songBase = headSong.baseTempo,
        ) ?: return null // sin tempo efectivo => el Medley NO es ejecutable

        val key = resolveKey(
            itemOverride = item.keyOverride,
            medleyOverride = medley.keyOverride,
            segmentOverride = firstSegment.keyOverride,
            sectionOverride = headSection.keyOverride,
            songBase = headSong.baseKey,
        ) ?: (Key.DEFAULT to KeyOrigin.SONG)

        // --- Expansion: aplanar segments en occurrences ---
        val pairs = mutableListOf<Pair<Section, Int>>() // (seccion, pasada de repeticion)
        val transitions = mutableMapOf<Int, Transition>() // posicion en pairs -> Transition
        val owners = mutableListOf<Song>()

        for (segment in medley.segments) {
            // Each segment may take its sections from a different song; an unknown song makes the
            // whole item non-executable.
            val segSong = songById[segment.source.songId] ?: return null
            val range = sectionsInRange(segSong, segment) ?: return null
            // Owners keep segment order; distinct() later keeps the first appearance, which
            // decides ownership ties.
            owners += segSong
            for (occ in expand(range, segment.repeat.times, medleyId = medley.id.value)) {
                pairs += occ
            }
            // La transicion del segmento se adjunta a su ULTIMA occurrence
            // (en la frontera hacia el segmento siguiente).
            transitions[pairs.size - 1] = segment.transition
        }
        // A medley whose segments expand to no occurrences has nothing to play, so the item is
        // reported as non-executable.
        if (pairs.isEmpty()) return null

        // --- Materializar (MTU secuencial + cues + transiciones) ---
        val occurrences = materialise(
            pairs = pairs,
            transitions = transitions,
            owners = owners.distinct(),
        )

        return TimelineElement(
            itemIndex = itemIndex,
            itemId = item.id,
            target = item.target,
            title = item.displayName ?: medley.title,
            occurrences = occurrences,
            effectiveTempo = tempo.first,
            key = key.first,
            tempoOrigin = tempo.second,
            keyOrigin = key.second,
        )
    }

    /**
     * Resuelve el lapso de secciones de un Segment en su Song de origen:
     * `[startSectionId..endSectionId]` por indice. `null` si una referencia
     * no existe en el Song o si el fin queda antes del inicio.
     */
    private fun sectionsInRange(song: Song, segment: Segment): List<Section>? {
        val sections = song.sections
        val ids = sections.map { it.id }
        val start = ids.indexOf(segment.source.startSectionId)
        val end = ids.indexOf(segment.source.endSectionId)
        // indexOf gives -1 for a missing id. A start equal to the end yields a single section.
        if (start < 0 || end < 0 || end < start) return null
        // With ids a, b, c and d, start b and end c give subList(1, 3), which is b and c. toList()
        // returns a separate list from the song's sections.
        return sections.subList(start, end + 1).toList()
    }

    /**
     * Aplana el producto `seccion x segmentRepeat x sectionRepeat` en pares
     * (seccion, pasada de repeticion de la seccion, 0-based).
     *
     * Si la expansion alcanza [MAX_TOTAL_OCCURRENCES] se lanza
     * [TimelineTooLargeException].
     */
    private fun expand(
        sections: List<Section>,
        segmentRepeatTimes: Int,
        medleyId: String?,
    ): List<Pair<Section, Int>> {
        val result = mutableListOf<Pair<Section, Int>>()
        // A repeat count of 0 or less yields no pairs. With sections A(repeat 2) and B(repeat 1)
        // and a segment repeat of 2, the result is A0, A1, B0, A0, A1, B0, which is 6 pairs.
        for (segmentPass in 0 until segmentRepeatTimes) {
            for (section in sections) {
                val sectionRepeats = section.repeat.times
                for (repeatPass in 0 until sectionRepeats) {
                    // The size is checked before each add, so one call never returns more than
                    // MAX_TOTAL_OCCURRENCES pairs. The limit is per call, not per medley.
                    if (result.size >= MAX_TOTAL_OCCURRENCES) {
                        throw TimelineTooLargeException(
                            "Las repeticiones superan el limite de $MAX_TOTAL_OCCURRENCES " +
                                "occurrences (medley=$medleyId). " +
                                "Error de VALIDACION, no fallo en ejecucion [R7.12].",
                        )
                    }
                    // The pass number restarts at 0 on every segment pass, so cue conditions
                    // follow the section's own repeats, not the segment's.
                    result += section to repeatPass
                }
            }
        }
        return result
    }

    /**
     * Materializa las occurrences con: MTU secuencial (cada occurrence empieza
     * donde termina la anterior de longitud conocida), cues colectados de la
     * seccion y de su Song dueno, y transicion (`Direct` si no hay otra).
     */
    private fun materialise(
        pairs: List<Pair<Section, Int>>,
        transitions: Map<Int, Transition>,
        owners: List<Song>,
    ): List<Occurrence> {
        val occurrences = mutableListOf<Occurrence>()
        // Starts are cumulative, and a section with unknown length (null mtuLength) does not
        // advance the cursor. With lengths 16, null and 8, the starts are 0, 16 and 16.
        var nextMtuStart = 0
        for ((i, pair) in pairs.withIndex()) {
            val (section, occurrenceIndex) = pair
            // Owner is the first song in owners whose sections contain this section id, so if two
            // songs share a section id, the one listed first wins. The fallback to owners.first()
            // is only reached when no song contains it, and it throws if owners is empty.
            val owner = owners.firstOrNull { song -> song.sections.any { it.id == section.id } }
                ?: owners.first()
            // Only the last occurrence of each segment has an entry here; every other occurrence
            // gets Transition.Direct.
            val transition = transitions[i]
            // The next section comes from the flattened list, so it crosses segment boundaries and
            // also repeats of the same section. It is null only for the last pair.
            val nextSection = pairs.getOrNull(i + 1)?.first

            val sectionCues = collectCues(
                owner = owner,
                section = section,
                occurrenceIndex = occurrenceIndex,
                nextSection = nextSection,
                transition = transition,
            )
            // Null when the section has no known length; the occurrence still gets a start, and
            // the cursor does not move.
            val length = section.mtuLength()
            occurrences += Occurrence(
                index = occurrenceIndex,
                sectionId = section.id,
                sectionKind = section.kind,
                sectionName = section.displayName,
                sourceSongId = owner.id,
                measureCount = (section.duration as? Duration.Measured)?.measureCount,
                startOffset = nextMtuStart,
                mtuLength = length,
                subdivisions = section.structure.subdivisions,
                mtuPerMeasureFirst = section.mtuPerMeasureAt(0),
                tempoUnit = section.timeSignatureAt(0).tempoUnit(),
                cues = sectionCues,
                transition = transition ?: Transition.Direct,
            )
            // La siguiente occurrence entra de corrido.
            if (length != null) nextMtuStart += length
        }
        return occurrences
    }

    /**
     * Coleccion y orden de cues de una occurrence:
     *
     * 1. cues por defecto del Song dueno con `scope == SONG_DEFAULT`.
     * 2. cues de la seccion ejecutada, en su orden.
     * 3. el cue de la transicion, con `scope == MEDLEY_TRANSITION`.
     *
     * Los cues 1 y 2 se filtran por su `destination` contra la seccion
     * siguiente y por su `condition` contra la pasada de repeticion. El cue de
     * la transicion se agrega sin filtrar. Finalmente se ordenan de forma
     * estable por la precedencia de su `scope`.
     */
    private fun collectCues(
        owner: Song,
        section: Section,
        occurrenceIndex: Int,
        nextSection: Section?,
        transition: Transition?,
    ): List<Cue> {
        // With repeat.times 3 the passes are 0, 1 and 2, and OnLastPass matches 2. With times 1
        // the first and last pass are both 0.
        val lastIndex = section.repeat.times - 1
        val cues = mutableListOf<Cue>()

        // 1) Cues por defecto del Song dueno (scope SONG_DEFAULT).
        for (cue in owner.defaultCues) {
            // Default cues with any other scope are never collected.
            if (cue.scope != CueScope.SONG_DEFAULT) continue
            if (!destinationMatches(nextSection, section, cue, isSongDefault = true)) continue
            if (!conditionAllows(occurrenceIndex, lastIndex, cue)) continue
            cues += cue
        }

        // 2) Cues de la seccion ejecutada, en su orden.
        for (cue in section.cues) {
            if (!destinationMatches(nextSection, section, cue, isSongDefault = false)) continue
            if (!conditionAllows(occurrenceIndex, lastIndex, cue)) continue
            cues += cue
        }

        // 3) Cue explicito de la transicion, al final antes de ordenar.
        if (transition is Transition.WithCue) {
            // The transition cue is re-scoped so the sort places it by MEDLEY_TRANSITION
            // precedence. It skips the destination and condition filters.
            cues += transition.cue.copy(scope = CueScope.MEDLEY_TRANSITION)
        }

        // Orden estable por precedencia de scope: `sortedWith` conserva el
        // orden de insercion entre cues de igual precedencia.
        return cues.sortedWith(compareBy { it.scope.precedence() })
    }

    /**
     * Semantica del eje `destination`.
     *
     * - [CueDestination.NextBoundary]: siempre cae.
     * - [CueDestination.BeforeSection]: cae si la proxima seccion es esa
     *   seccion y esta no es la seccion en curso.
     * - [CueDestination.BeforeSectionKind]: cae si la proxima seccion es del
     *   tipo; salvo para los cues por defecto del Song ([isSongDefault]),
     *   ademas la proxima seccion no debe ser la seccion en curso.
     *
     * `section` es la seccion en curso; `nextSection` es `null` solo al final de la cola.
     */
    private fun destinationMatches(
        nextSection: Section?,
        section: Section,
        cue: Cue,
        isSongDefault: Boolean,
    ): Boolean = when (val destination = cue.destination) {
        is CueDestination.NextBoundary -> true
        is CueDestination.BeforeSection ->
            nextSection != null &&
                nextSection.id == destination.sectionId &&
                destination.sectionId != section.id
        is CueDestination.BeforeSectionKind -> when {
            // Song default cues still fire when the next section is the current one repeating;
            // section cues do not.
            isSongDefault -> nextSection != null && nextSection.kind == destination.kind
            else -> nextSection != null &&
                nextSection.kind == destination.kind &&
                nextSection.id != section.id
        }
    }

    /** Evalua la `condition` del cue contra la pasada actual y la ultima pasada de la seccion. */
    private fun conditionAllows(occurrenceIndex: Int, lastIndex: Int, cue: Cue): Boolean =
        when (val condition = cue.condition) {
            is CueCondition.Always -> true
            is CueCondition.OnFirstPass -> occurrenceIndex == 0
            is CueCondition.OnLastPass -> occurrenceIndex == lastIndex
            is CueCondition.OnRepeat -> occurrenceIndex > 0
            is CueCondition.OnOccurrenceIndex -> occurrenceIndex in condition.indices
        }

    /** Tope maximo de occurrences por expansion. */
    const val MAX_TOTAL_OCCURRENCES: Int = 20_000
}
