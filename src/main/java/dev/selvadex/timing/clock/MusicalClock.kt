package dev.selvadex.timing.clock

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TempoUnit
import dev.selvadex.domain.music.mtuPerMeasureAt
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.timing.rational.Q_PER_NANO
import dev.selvadex.timing.rational.qPerMtu
import dev.selvadex.timing.timeline.MusicalPosition
import dev.selvadex.timing.timeline.Occurrence
import dev.selvadex.timing.timeline.Timeline
import dev.selvadex.timing.timeline.TimelineElement

/**
 * Reloj que avanza sobre un [Timeline] de forma **continua**, con el tempo y la subdivisión que
 * rigen en cada tramo.
 *
 * Mantiene estado mutable y depende del puerto [MonotonicTimeSource]. Internamente usa dos
 * mecanismos **privados**:
 *  - `reseat` — re-anclaje al saltar a una posición nueva.
 *  - `consolidate` — fusión del tramo vivo al acumulador.
 *
 * Motor de tiempo:
 * - El offset interno es `Int` (MTU), pero el avance es continuo en QU (60000 QU por nanosegundo de
 *   reloj); el offset se deriva de los QU acumulados con `qPerMtu`.
 * - Un acumulador de QU guarda el tiempo musical transcurrido y un ancla por tramo de tempo mantiene
 *   el offset absoluto. Cambiar el BPM es abrir un tramo nuevo; lo ya tocado se conserva. Ver
 *   [consolidate] y [reseat].
 */
class MusicalClock(
    val timeline: Timeline,
    private val timeSource: MonotonicTimeSource,
) {
    // Acumulador de QU del element actual. El offset vigente es
    // `segments.last().anchorOffset + ⌊(elapsedQ − anchorQ) / qPerMtu⌋` (vista pública en [offset]),
    // donde `elapsedQ` suma además `pendingQ` y la lectura viva del reloj mientras se reproduce.
    // `consolidate` mueve el tramo vivo a `accumulatedQ`.
    private var accumulatedQ = 0L
    private var elementIndexInternal = 0

    // QU todavía no consolidados al acumulador. `consolidate` los fusiona al `accumulatedQ`.
    // Solo crece mientras el reloj está en reproducción.
    private var pendingQ = 0L

    private var playbackInternal = PlaybackState.STOPPED

    // Tempo overrideado en vivo por element, sin modificar el Timeline. Sobrevive stop/play y los
    // saltos; se consulta antes de caer al tempo de referencia del element.
    private val liveTempoOverrides = mutableMapOf<Int, Int>()

    /**
     * Property initializers and init blocks run in declaration order. This check therefore runs
     * before the segments initializer calls tempoOf(0) and subdivisionsAt(0, 0), so an empty
     * Timeline fails here first. That initializer also reads liveTempoOverrides, so the map must
     * stay declared above it.
     */
    init {
        require(timeline.isExecutable) { "No se puede ejecutar un Timeline sin elementos" }
    }

    // Tramos de tempo del element vigente. Cada tramo guarda el offset y el QU acumulado en el
    // instante en que empezó; el offset Int del MTU se deriva desde el último tramo, sin guardarlo.
    // `setTempo` abre uno nuevo desde el offset actual.
    private var segments: List<TempoSegment> = listOf(TempoSegment(0, 0L, tempoOf(0).bpm, subdivisionsAt(0, 0), tempoUnitAt(0, 0)))
    /**
     * Read once at construction. The clock starts STOPPED, so elapsedQ ignores this value until
     * play or a reseat replaces it.
     */
    private var lastTimeNanos: Long = timeSource.nanoTime()

    // ─── Lectura ─────────────────────────────────────────────────────────────

    val elementIndex: Int get() = elementIndexInternal

    /** Estado de reproducción actual: [play]/[pause]/[stop] mutan esto. Fuente única del estado. */
    val playbackState: PlaybackState get() = playbackInternal

    /** `true` solo cuando [playbackState] es [PlaybackState.PLAYING]. Sin doble fuente. */
    val isPlaying: Boolean get() = playbackInternal == PlaybackState.PLAYING

    /** BPM efectivo que rige el tramo vigente. */
    val effectiveTempo: Tempo get() = Tempo.of(segments.last().tempoBpm)

    /** Element activo. */
    val currentElement: TimelineElement get() = timeline.elementAt(elementIndexInternal)

    /**
     * QU musicales transcurridos en el element actual: el acumulador más el tramo vivo (solo en
     * reproducción), sin consolidar ni tocar el playback.
     */
    private fun elapsedQ(): Long =
        if (isPlaying) accumulatedQ + pendingQ + livePending() else accumulatedQ

    /**
     * QU generados por el reloj vivo entre `lastTimeNanos` y `nanoTime()`, sin consolidar.
     * `isPlaying` ya fue comprobado por el caller.
     */
    private fun livePending(): Long {
        val elapsedNanos = timeSource.nanoTime() - lastTimeNanos
        // The rate is 60_000 QU per nanosecond, so 1 ms of playback is 6 × 10^10 QU. At this rate
        // a Long holds about 1.5 × 10^14 ns, roughly 42 hours. A start scheduled in the future
        // reads as 0, never negative.
        return if (elapsedNanos <= 0L) 0L else elapsedNanos * Q_PER_NANO
    }

    // Offset absoluto (MTU) del element actual: ancla del tramo vigente más los QU transcurridos
    // desde esa ancla, divididos con piso por `qPerMtu` del tramo. No modifica estado.
    val offset: Int
        get() {
            val last = segments.last()
            val sinceQ = elapsedQ() - last.anchorQ
            // sinceQ is at most 0 right after a reseat, right after a tempo change, or while a
            // scheduled start is pending. In those cases the anchor offset is returned as is.
            if (sinceQ <= 0L) return last.anchorOffset
            val qPerMtu = qPerMtu(last.tempoBpm, last.subdivisions, last.tempoUnit)
            // MTU = sinceQ × denominator / numerator, that is, QU divided by the segment's QU per
            // MTU.
            val mtuSinceAnchor = mulDiv(sinceQ, qPerMtu.denominator, qPerMtu.numerator)
            return last.anchorOffset + mtuSinceAnchor.toInt()
        }

    /**
     * Nanosegundos transcurridos desde la frontera del MTU en curso: el residuo de QU que queda
     * tras el último MTU entero del tramo vigente, convertido a nanosegundos.
     * No modifica estado.
     */
    fun nanosIntoCurrentMtu(): Long {
        val last = segments.last()
        val sinceQ = elapsedQ() - last.anchorQ
        if (sinceQ <= 0L) return 0L
        val qPerMtu = qPerMtu(last.tempoBpm, last.subdivisions, last.tempoUnit)
        // Converts the whole MTUs back to QU and subtracts them from sinceQ. With 300 QU per MTU
        // and sinceQ 1_000, 3 MTU are 900 QU and 100 QU remain.
        val withinQ = sinceQ - mulDiv(mulDiv(sinceQ, qPerMtu.denominator, qPerMtu.numerator), qPerMtu.numerator, qPerMtu.denominator)
        // Integer division drops any part below one nanosecond.
        return (withinQ / Q_PER_NANO).coerceAtLeast(0L)
    }

    /**
     * Tiempo monotónico (ns) en que se originó la frontera del MTU en curso. Espejo de
     * [nanosIntoCurrentMtu]:
     *   originMono = lastTimeNanos + (anchorQ + QU de los MTU enteros del tramo − accumulatedQ) / 60000
     * No modifica estado.
     */
    fun mtuOriginNanos(): Long {
        val last = segments.last()
        val sinceQ = elapsedQ() - last.anchorQ
        if (sinceQ <= 0L) return lastTimeNanos
        val qPerMtu = qPerMtu(last.tempoBpm, last.subdivisions, last.tempoUnit)
        // This holds the QU of the whole MTUs since the anchor: 900 for sinceQ 1_000 at 300 QU per
        // MTU.
        val withinQ = mulDiv(mulDiv(sinceQ, qPerMtu.denominator, qPerMtu.numerator), qPerMtu.numerator, qPerMtu.denominator)
        val anchoredQ = last.anchorQ + withinQ
        // Counts back from lastTimeNanos, the instant at which accumulatedQ was last fixed. The
        // gap between the boundary QU and accumulatedQ becomes nanoseconds at 60_000 QU per ns.
        return lastTimeNanos + (anchoredQ - accumulatedQ) / Q_PER_NANO
    }

    /**
     * `true` cuando el reloj está en reproducción ([isPlaying]) pero el instante de inicio
     * programado ([lastTimeNanos]) todavía está en el futuro. Mientras es cierto, [offset] queda
     * clavado en el ancla del tramo vigente. Lectura pura.
     */
    fun isWaitingForScheduledStart(): Boolean = isPlaying && timeSource.nanoTime() < lastTimeNanos

    /**
     * Occurrence que rige [offset] en el element actual: la última, en orden, cuyo inicio no supera
     * el offset (o la primera si ninguna lo cumple).
     */
    val currentOccurrence: Occurrence
        get() {
            val occurrences = currentElement.occurrences
            require(occurrences.isNotEmpty()) { "El elemento actual no tiene occurrences" }
            val offset = offset
            var current = occurrences.first()
            for (occurrence in occurrences) {
                // Relies on occurrences being ordered by startOffset; the scan stops at the first
                // one starting after offset.
                if (occurrence.startOffset > offset) break
                current = occurrence
            }
            return current
        }

    /**
     * Posición dentro de la sección, recorriendo sus compases según la métrica de cada uno. Una
     * sección contigua de varios compases es una sola Occurrence; la posición se coloca en el compás.
     */
    fun position(): MusicalPosition {
        val occurrence = currentOccurrence
        // offset can fall before the first occurrence's start, because currentOccurrence falls
        // back to the first one. The position within the section is therefore clamped to 0.
        val inSection = (offset - occurrence.startOffset).coerceAtLeast(0)
        val measureCount = occurrence.measureCount
        if (measureCount != null) {
            val (measureNumber, mtuInMeasure) = locateMeasure(occurrence, inSection, measureCount)
            return MusicalPosition(elementIndexInternal, occurrence.index, measureNumber, mtuInMeasure)
        }
        // Sección libre (sin métrica): no reporta posición de medición.
        return MusicalPosition(elementIndexInternal, occurrence.index, measureIndex = 0, mtuInMeasure = inSection)
    }

    // Recorre los compases uno por uno (la métrica puede variar) hasta encontrar donde cae inSection.
    private fun locateMeasure(occ: Occurrence, inSection: Int, measureCount: Int): Pair<Int, Int> {
        val section = sectionOf(occ)
        var remaining = inSection
        for (index in 0 until measureCount) {
            val perMeasure = section.mtuPerMeasureAt(index)
            if (remaining < perMeasure) return Pair(index, remaining)
            remaining -= perMeasure
        }
        // Fuera de rango: se clampa al último compás con su tamaño.
        val lastIndex = (measureCount - 1).coerceAtLeast(0)
        // Past the last measure, mtuInMeasure equals the full length of the last measure. With
        // measureCount 0 it reads measure 0.
        return Pair(lastIndex, section.mtuPerMeasureAt(lastIndex))
    }

    /** Sección de una Occurrence; falla si no se puede resolver (ver [sectionLookup]). */
    private fun sectionOf(occ: Occurrence): Section = sectionLookup(occ.sectionId)

    // Canciones dueñas de las secciones del Timeline, indexadas por `sourceSongId`. La Occurrence
    // solo trae su [sourceSongId], así que la Section se resuelve a través de su Song.
    private var ownerSongs: Map<SongId, Song> = emptyMap()

    /**
     * Conecta las canciones que contienen las secciones del Timeline. Necesario para las rutas por
     * compás: sin esto fallan rápido ([sectionLookup]) en vez de degradar en silencio.
     */
    fun attachSongs(songs: Map<SongId, Song>) {
        // sectionCache is lazy and built from the songs present at its first use. Each call
        // discards it, so the next measure-based read rebuilds it from these songs.
        ownerSongs = songs
        builtSectionCache = null
    }

    /** Song de una Occurrence por su [sourceSongId]; null si no se conectó. */
    private fun ownerSongOf(occ: Occurrence): Song? = ownerSongs[occ.sourceSongId]

    /**
     * Resuelve una [Section] por id desde la caché de secciones. Falla explícito si no se
     * conectaron las canciones o si la sección no existe.
     */
    private fun sectionLookup(sectionId: SectionId): Section {
        val section = sectionCache[sectionId]
        checkNotNull(section) { "Seccion no resoluble: $sectionId. ¿Falta llamar a attachSongs()?" }
        return section
    }

    // Caché perezosa de las secciones referidas por el Timeline, resuelta en el primer uso y
    // descartada en cada attachSongs.
    private var builtSectionCache: Map<SectionId, Section>? = null
    private val sectionCache: Map<SectionId, Section>
        get() = builtSectionCache ?: buildMap {
            timeline.elements.forEach { element ->
                element.occurrences.forEach { occurrence ->
                    val song = ownerSongOf(occurrence)
                    // An occurrence whose song is not attached, or whose song lacks the section,
                    // is left out. Lookups for it then fail in sectionLookup.
                    song?.sectionById(occurrence.sectionId)?.let { put(occurrence.sectionId, it) }
                }
            }
        }.also { builtSectionCache = it }

    /**
     * MTU hasta el próximo borde (fin de la Occurrence actual). `null` si la Occurrence no tiene fin.
     * No modifica estado.
     */
    val mtuToNextBoundary: Int?
        get() = currentOccurrence.endOffset?.let { it - offset }

    /**
     * Cuántos compases faltan, desde el `offset`, para llegar a la frontera de sección. Camina
     * compás por compás (la métrica puede variar). `0` si ya está en la frontera; `null` para una
     * sección sin métrica o sin fin.
     */
    val measuresToNextBoundary: Int?
        get() {
            val occurrence = currentOccurrence
            val measureCount = occurrence.measureCount ?: return null
            val endOffset = occurrence.endOffset ?: return null
            if (offset >= endOffset) return 0
            val section = sectionOf(occurrence)
            var remaining = offset - occurrence.startOffset
            for (index in 0 until measureCount) {
                val perMeasure = section.mtuPerMeasureAt(index)
                // The measure in progress counts as remaining: with 8 measures and the offset
                // inside index 2, 6 are reported.
                if (remaining < perMeasure) return measureCount - index
                remaining -= perMeasure
            }
            return 0
        }

    /**
     * Beat (1-based) y fracción [0,1) del instante actual derivados de la posición:
     * beat = (mtuInMeasure / subdivisiones) + 1, fracción = (mtuInMeasure % subdivisiones) / subdivisiones.
     */
    fun beatAndFraction(): Pair<Int, Double> {
        val pos = position()
        val subdivisions = currentOccurrence.subdivisions
        // With 4 subdivisions, mtuInMeasure 6 gives beat 2 and fraction 0.5. Subdivisions come
        // from the occurrence, not from the tempo segment.
        return Pair(pos.mtuInMeasure / subdivisions + 1, (pos.mtuInMeasure % subdivisions).toDouble() / subdivisions)
    }

    /** Se alcanzó el borde de la Occurrence actual. */
    val isAtBoundary: Boolean get() = (mtuToNextBoundary ?: 1) <= 0

    /**
     * El offset alcanzó el fin del element actual. Con `mtuLength == null` nunca es cierto.
     */
    val isAtEndOfElement: Boolean
        get() {
            val mtuLength = currentElement.mtuLength
            return mtuLength != null && offset >= mtuLength
        }

    // ─── Controles ───────────────────────────────────────────────────────────

    /**
     * Marca la reproducción como activa, anclando las lecturas de `nanoTime`. El [atrasoNanos] se
     * **resta** del punto de anclaje, de modo que el offset arranca ya adelantado en ese tiempo. Se
     * acota `>= 0`: un negativo no adelanta el anclaje al futuro.
     * Si ya está en reproducción no se re-ancla.
     */
    fun play(atrasoNanos: Long = 0L) = playAt(timeSource.nanoTime() - atrasoNanos.coerceAtLeast(0L))

    /**
     * Cuerpo de [play] con el instante de anclaje ya resuelto. Un anclaje futuro posterga el
     * inicio: el offset queda clavado en el origen hasta alcanzar ese instante
     * (ver [isWaitingForScheduledStart]).
     */
    fun playAt(instantNanos: Long) {
        // A second play does not re-anchor. Otherwise pendingQ is merged before the state flips,
        // and lastTimeNanos is set afterwards, so time spent stopped or paused is never counted.
        // An instant in the future keeps offset at the anchor until that instant is reached.
        if (isPlaying) return
        consolidate()
        playbackInternal = PlaybackState.PLAYING
        lastTimeNanos = instantNanos
    }

    fun pause() {
        if (!isPlaying) return
        // Consolidates while still PLAYING, so the live interval up to now is captured before the
        // state change freezes elapsedQ at accumulatedQ.
        consolidate()
        pendingQ = 0L
        playbackInternal = PlaybackState.PAUSED
    }

    /**
     * Detiene y vuelve al offset cero del element actual, con su tempo vivo si tiene override o
     * con su tempo efectivo si no. `timeline` es inmutable.
     */
    fun stop() {
        // The position returns to 0 of the same element. The element index and liveTempoOverrides
        // are kept.
        consolidate()
        accumulatedQ = 0L
        pendingQ = 0L
        playbackInternal = PlaybackState.STOPPED
        val tempo = liveTempoOverrides[elementIndexInternal] ?: currentElement.effectiveTempo.bpm
        segments = listOf(TempoSegment(0, 0L, tempo, subdivisionsAt(elementIndexInternal, 0), tempoUnitAt(elementIndexInternal, 0)))
        lastTimeNanos = timeSource.nanoTime()
    }

    /**
     * Congela el reloj en el offset exacto al entrar en espera del director: consolida los QU del
     * tramo vivo al acumulador (igual que [pause]) y descarta los pendientes.
     */
    fun waitForDirector() {
        // Unlike pause, there is no playing check: from any state the clock freezes at
        // accumulatedQ. isPlaying becomes false, so elapsedQ stops reading the live clock.
        consolidate()
        pendingQ = 0L
        playbackInternal = PlaybackState.WAITING_FOR_DIRECTOR
    }

    // ─── Cambio de tempo ─────────────────────────────────────────────────────

    /**
     * Cambia el tempo vivo del element actual. Fija el tiempo transcurrido en el acumulador y abre
     * un tramo nuevo desde el offset actual con el tempo nuevo; el override del element se
     * reemplaza. El offset no se mueve.
     */
    fun setTempo(tempo: Tempo) {
        // offset is read before accumulatedQ and segments change, because it is derived from both.
        // The new segment starts exactly there, so sinceQ is 0 and the offset does not jump.
        val offset = offset
        val eltQ = elapsedQ()
        // El tiempo transcurrido (incluido el tramo vivo) queda fijado en el acumulador; el tramo
        // nuevo se ancla en ese QU y en el offset actual.
        accumulatedQ = eltQ
        // eltQ already includes the live interval, so pendingQ is cleared and lastTimeNanos
        // restarts at now below. This also works while paused, where eltQ equals accumulatedQ.
        pendingQ = 0L
        val subdivisions = subdivisionsAt(elementIndexInternal, offset)
        val tempoUnit = tempoUnitAt(elementIndexInternal, offset)
        // Only segments.last() is read. Earlier segments stay until the next reseat, stop or
        // advanceTo replaces the list.
        segments = segments + TempoSegment(offset, eltQ, tempo.bpm, subdivisions, tempoUnit)
        liveTempoOverrides[elementIndexInternal] = tempo.bpm
        lastTimeNanos = timeSource.nanoTime()
    }

    /**
     * Ancla un element en `offsetMtu`, con su tempo vivo (o de referencia) y la subdivisión vigente
     * en ese offset. El acumulador se reinicia a los QU equivalentes a ese offset.
     */
    private fun reseat(elementIndex: Int, offsetMtu: Int) {
        // Tempo VIVO del element destino: un override previo sobrevive el salto. Sin override, cae
        // al tempo de referencia del element.
        val tempo = liveTempoOverrides[elementIndex] ?: timeline.elementAt(elementIndex).effectiveTempo.bpm
        val subdivisions = subdivisionsAt(elementIndex, offsetMtu)
        val tempoUnit = tempoUnitAt(elementIndex, offsetMtu)
        val qPerMtu = qPerMtu(tempo, subdivisions, tempoUnit)
        // Rounded up, so anchorQ is never below the exact QU of offsetMtu. The segment stores
        // offsetMtu itself, so the offset reads back exactly.
        val anchorQ = mulDivCeil(offsetMtu.toLong(), qPerMtu.numerator, qPerMtu.denominator)
        elementIndexInternal = elementIndex
        accumulatedQ = anchorQ
        pendingQ = 0L
        segments = listOf(TempoSegment(offsetMtu, anchorQ, tempo, subdivisions, tempoUnit))
        // Playback state is kept: a playing clock continues from the new position, and a scheduled
        // future start is replaced by now.
        lastTimeNanos = timeSource.nanoTime()
    }

    // ─── Navegación ──────────────────────────────────────────────────────────

    /** Salta a un offset-MTU del element actual (acotado a su largo) con el tempo vivo vigente. */
    fun seekOffset(offsetMtu: Int) {
        require(offsetMtu >= 0) { "Offset negativo: $offsetMtu" }
        val total = currentElement.mtuLength
        // An offset equal to mtuLength is allowed. With a null length there is no upper bound.
        reseat(elementIndexInternal, if (total != null && offsetMtu > total) total else offsetMtu)
    }

    /** Salta al inicio del compás [measureIndex] (base 0) de la sección actual, con el tempo vivo vigente. */
    fun seekMeasure(measureIndex: Int) {
        val occurrence = currentOccurrence
        val section = sectionOf(occurrence)
        val measureCount = occurrence.measureCount ?: 1
        var target = occurrence.startOffset
        // A measureIndex of measureCount or more lands at the end of the section, and a negative
        // one lands at its start. A section without measureCount is walked as one measure.
        // sectionOf fails here if songs were not attached.
        val clamped = measureIndex.coerceAtMost(measureCount)
        for (index in 0 until clamped) target += section.mtuPerMeasureAt(index)
        seekOffset(target)
    }

    /**
     * Salta al inicio de una sección del element actual. Si se da [occurrenceIndex], elige la
     * Occurrence de esa sección con ese índice; null → la primera.
     *
     * @return `true` si la sección existe en el element actual; `false` si no (no mueve nada).
     */
    fun seekSection(sectionId: SectionId, occurrenceIndex: Int? = null): Boolean {
        val target = currentElement.occurrences.firstOrNull {
            it.sectionId == sectionId && (occurrenceIndex == null || it.index == occurrenceIndex)
        } ?: return false
        seekOffset(target.startOffset)
        return true
    }

    /** Salta a un element por índice (base 0). Ancla al inicio con el tempo VIVO de ese element. */
    fun seekElement(elementIndex: Int) {
        require(elementIndex in 0 until timeline.elementCount) { "Indice de elemento fuera de rango: $elementIndex" }
        reseat(elementIndex, 0)
    }

    /**
     * Mueve a [elementIndex]/[offsetMtu] conservando el tiempo musical sobrante.
     *
     *  1. Lee el total de QU transcurridos en un único instante de `nanoTime` y le resta los QU
     *     que corresponden al punto de salida del element saliente (acotado a `>= 0`).
     *  2. Re-ancla en el destino con el tempo vivo y la subdivisión del element destino y suma ese
     *     sobrante al acumulador.
     *
     * [offsetMtu] se acota al largo del element destino.
     */
    fun advanceTo(elementIndex: Int, offsetMtu: Int) {
        require(elementIndex in 0 until timeline.elementCount) { "Indice de elemento fuera de rango: $elementIndex" }
        require(offsetMtu >= 0) { "Offset negativo: $offsetMtu" }
        // Una sola lectura de `nanoTime` para todo el salto.
        val nowNanos = timeSource.nanoTime()
        // This is the same live reading as elapsedQ, but taken from nowNanos. nowNanos is reused
        // for lastTimeNanos below, so no nanoseconds are counted twice or lost across the jump.
        val totalQ = accumulatedQ + pendingQ + if (isPlaying) (nowNanos - lastTimeNanos).coerceAtLeast(0L) * Q_PER_NANO else 0L

        val lengthTarget = timeline.elementAt(elementIndex)
        val entranteMtu = lengthTarget.mtuLength
        val destinationOffset = if (entranteMtu != null && offsetMtu > entranteMtu) entranteMtu else offsetMtu

        // Punto de salida del element saliente: el destino si es el mismo element; si no, su largo
        // (0 si no tiene).
        val outgoingOffset =
            if (elementIndex == elementIndexInternal) destinationOffset else timeline.elementAt(elementIndexInternal).mtuLength ?: 0
        val outgoingTempo = liveTempoOverrides[elementIndexInternal] ?: timeline.elementAt(elementIndexInternal).effectiveTempo.bpm
        val outgoingQPerMtu = qPerMtu(outgoingTempo, subdivisionsAt(elementIndexInternal, outgoingOffset), tempoUnitAt(elementIndexInternal, outgoingOffset))
        // These are the QU left over past the outgoing element's exit point, measured in absolute
        // time units. Example: totalQ 1_000 with 300 QU per MTU at exit offset 3 gives 900 for the
        // exit point and a leftover of 100. A clock that has not reached the exit point gets 0,
        // never a negative start.
        val startQ = (totalQ - mulDivCeil(outgoingOffset.toLong(), outgoingQPerMtu.numerator, outgoingQPerMtu.denominator)).coerceAtLeast(0L)
        val tempo = liveTempoOverrides[elementIndex] ?: lengthTarget.effectiveTempo.bpm
        val subdivisions = subdivisionsAt(elementIndex, destinationOffset)
        val tempoUnit = tempoUnitAt(elementIndex, destinationOffset)
        val qPerMtu = qPerMtu(tempo, subdivisions, tempoUnit)
        // QU del offset destino, sumados al sobrante `startQ`.
        val nuevoQ = mulDivCeil(destinationOffset.toLong(), qPerMtu.numerator, qPerMtu.denominator)
        elementIndexInternal = elementIndex
        // accumulatedQ sits startQ above the new anchor nuevoQ. The first offset read therefore
        // already counts the leftover at the destination's QU-per-MTU rate, instead of restarting
        // at the boundary.
        accumulatedQ = startQ + nuevoQ
        pendingQ = 0L
        segments = listOf(TempoSegment(destinationOffset, nuevoQ, tempo, subdivisions, tempoUnit))
        lastTimeNanos = nowNanos
    }

    /**
     * Avanza a la siguiente sección del element; si no hay más, al siguiente element.
     * @return `true` si se pudo avanzar; `false` si ya estaba en la última sección del último element.
     */
    fun nextSection(): Boolean {
        val occurrences = currentElement.occurrences
        val index = indexOfCurrentOccurrence(occurrences)
        // indexOfCurrentOccurrence returns -1 when nothing matches. That case and the last
        // occurrence both fall through to the next element.
        if (index in occurrences.indices && index < occurrences.size - 1) {
            seekOffset(occurrences[index + 1].startOffset)
            return true
        }
        return nextElement()
    }

    /**
     * Vuelve a la sección anterior. Desde la primera sección, retrocede al element anterior y cae
     * en su última sección.
     * @return `true` si se pudo retroceder; `false` si ya estaba en la primera sección del primer element.
     */
    fun previousSection(): Boolean {
        val occurrences = currentElement.occurrences
        val index = indexOfCurrentOccurrence(occurrences)
        if (index > 0) {
            seekOffset(occurrences[index - 1].startOffset)
            return true
        }
        if (elementIndexInternal > 0) {
            // Reseats at the previous element's start first, so that currentElement refers to it,
            // then seeks to its last occurrence.
            seekElement(elementIndexInternal - 1)
            currentElement.occurrences.lastOrNull()?.let { seekOffset(it.startOffset) }
            return true
        }
        return false
    }

    /** Salta al inicio del element siguiente con su tempo vivo. @return `false` si es el último. */
    fun nextElement(): Boolean {
        if (elementIndexInternal + 1 < timeline.elementCount) {
            seekElement(elementIndexInternal + 1)
            return true
        }
        return false
    }

    /** Salta al inicio del element anterior con su tempo vivo. @return `false` si es el primero. */
    fun previousElement(): Boolean {
        if (elementIndexInternal > 0) {
            seekElement(elementIndexInternal - 1)
            return true
        }
        return false
    }

    /** Repite la sección actual (vuelve a su inicio con el tempo vigente). */
    fun repeatCurrentSection() = seekOffset(currentOccurrence.startOffset)

    /**
     * Repite la transición actual: vuelve al inicio de la sección previa. En la primera sección
     * (sin previa) se comporta como repetir la actual.
     */
    fun repeatCurrentTransition() {
        val occurrences = currentElement.occurrences
        val index = indexOfCurrentOccurrence(occurrences)
        // A -1 index (no match) becomes 0, so the first occurrence is used.
        val from = if (index > 0) index - 1 else index.coerceAtLeast(0)
        seekOffset(occurrences[from].startOffset)
    }

    private fun indexOfCurrentOccurrence(occs: List<Occurrence>): Int {
        val current = currentOccurrence
        return occs.indexOfFirst {
            // Matches by startOffset and index rather than by equality; returns -1 when none
            // matches.
            it.startOffset == current.startOffset &&
                it.index == current.index
        }
    }

    /**
     * Fusiona los QU del tramo vivo al acumulador. Usa la misma lectura de reloj vivo que `offset`
     * (`nanoTime() - lastTimeNanos`, ignorado si no es positivo) y re-ancla `lastTimeNanos` al
     * instante actual.
     */
    private fun consolidate() {
        if (isPlaying) {
            val now = timeSource.nanoTime()
            val deltaFraccional = now - lastTimeNanos
            // While a scheduled start is still in the future the delta is negative and nothing is
            // added. lastTimeNanos is still moved to now, so the scheduled start is dropped.
            if (deltaFraccional > 0L) pendingQ += deltaFraccional * Q_PER_NANO
            lastTimeNanos = now
        }
        accumulatedQ += pendingQ
        pendingQ = 0L
    }

    private fun tempoOf(elementIndex: Int): Tempo =
        liveTempoOverrides[elementIndex]
            ?.let(Tempo::of)
            ?: timeline.elementAt(elementIndex).effectiveTempo

    private fun subdivisionsAt(elementIndex: Int, offsetMtu: Int): Int {
        val occurrences = timeline.elementAt(elementIndex).occurrences
        // An element without occurrences defaults to 4 subdivisions.
        if (occurrences.isEmpty()) return 4
        var current = occurrences.first()
        for (occurrence in occurrences) {
            if (occurrence.startOffset > offsetMtu) break
            current = occurrence
        }
        return current.subdivisions
    }

    private fun tempoUnitAt(elementIndex: Int, offsetMtu: Int): TempoUnit {
        val occurrences = timeline.elementAt(elementIndex).occurrences
        // An element without occurrences defaults to the QUARTER tempo unit.
        if (occurrences.isEmpty()) return TempoUnit.QUARTER
        var current = occurrences.first()
        for (occurrence in occurrences) {
            if (occurrence.startOffset > offsetMtu) break
            current = occurrence
        }
        return current.tempoUnit
    }

    /** [elapsedQ] expuesto para tests del módulo. */
    internal fun elapsedUnitsForTest(): Long = elapsedQ()
}
