package dev.selvadex.application.live

import dev.selvadex.application.port.TimeAudio
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.BeatGrouping
import dev.selvadex.domain.music.ClickAccent
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.music.ToneSpec
import dev.selvadex.domain.music.desplazamientoEnElPulso
import dev.selvadex.domain.music.groupingAt
import dev.selvadex.domain.music.locatePosition
import dev.selvadex.domain.music.timeSignatureAt
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.timing.clock.CueScheduler
import dev.selvadex.timing.clock.MusicalClock
import dev.selvadex.timing.clock.PlaybackState
import dev.selvadex.timing.timeline.Occurrence
import dev.selvadex.timing.timeline.Timeline
import kotlin.math.abs

/**
 * Motor de Live: conduce el [MusicalClock] sobre el [timeline], cuenta la precuenta, programa los
 * clicks del metrónomo en [TimeAudio], dispara los cues que elige el [CueScheduler] y proyecta todo
 * en un [LiveState] para la pantalla.
 *
 * Es también el destino de los comandos de una sesión de red ([ExecutionCommandTarget]): la red lo
 * llama desde sus hilos, así que cada operación pública toma el mismo candado.
 */
class LiveConductor(
    private val sessionEventId: EventId,
    private val sessionEventTitle: String,
    /** Timeline que se ejecuta. */
    val timeline: Timeline,
    private val clock: MusicalClock,
    private val songs: Map<SongId, Song>,
    private val audio: TimeAudio,
    private val timeSource: MonotonicTimeSource,
    override val deviceId: DeviceId,
) : ExecutionCommandTarget {

    /** Si al arrancar desde el inicio de un compás suena antes la precuenta. */
    @Volatile
    var preCountEnabled: Boolean = true

    /** Cuántos compases dura la precuenta. */
    @Volatile
    var compasesDePrecuenta: PrecuentaDeCompases = PrecuentaDeCompases.DEFECTO

    private val cues = CueScheduler(clock)

    // Parámetros del tramo de tempo vigente en el reloj: los fija cada re-anclaje del reloj (salto,
    // cambio de tempo, stop), nunca play/pause.
    private var subdivisionesDelTramo = clock.currentOccurrence.subdivisions
    private var unidadDelTramo = clock.currentOccurrence.tempoUnit

    /** Rejilla del metrónomo: el MTU [offset] del elemento empieza en [nanos]. */
    private class Rejilla(val offset: Int, val nanos: Long, val periodo: PeriodoMtu, val bpm: Int)

    private var rejilla: Rejilla? = null
    private var proximoMtu = 0

    // Precuenta en curso: desde cuándo, hasta cuándo (arranque del reloj) y con qué agrupación.
    private var inicioDeCuenta = 0L
    private var finDeCuenta: Long? = null
    private var pulsosDeCuenta = 0
    private var pulsoDeCuentaNanos = 1L

    private var terminado = false
    private var espera: LiveInterItemWait? = null
    private var liberado = false

    /** Aviso disparado, válido mientras dure la occurrence que lo disparó. */
    private class AvisoVivo(val elemento: Int, val inicio: Int, val aviso: LiveCueNotice)

    private var aviso: AvisoVivo? = null

    /** Elementos cuyo tempo se cambió en vivo. */
    private val tempoEnVivo = mutableSetOf<Int>()

    /** Comandos con instante futuro, en orden de llegada. */
    private val pendientes = mutableListOf<SessionCommand.At>()

    // Seguimiento de otro actor (sesión de red).
    private var sigueAUnDirector = false
    private var desfaseMtu = ExecutionSnapshot.UNMEASURED_OFFSET

    // Diagnóstico del metrónomo.
    private var programados = 0L
    private var tarde = 0L
    private var reanclas = 0L
    private var descartes = 0L
    private var sinMargen = 0L
    private var margenMotorNanos = -1L
    private var antelacionMinimaNanos = 0L
    private var antelacionMaximaNanos = 0L
    private var errorDeRejillaMaximoNanos = 0L
    private var ventanaMtu = 0
    private var primerAcento = ""
    private var primerDesplazamiento = -1
    private var primerAtNanos = 0L
    private var primerDecision = ""

    /** Instantánea del diagnóstico del metrónomo. */
    val metronomeDiagnostics: MetronomeDiagnostics
        @Synchronized get() = MetronomeDiagnostics(
            programados = programados,
            tarde = tarde,
            reanclas = reanclas,
            descartes = descartes,
            sinMargen = sinMargen,
            margenMotorNanos = margenMotorNanos,
            antelacionMinimaNanos = antelacionMinimaNanos,
            antelacionMaximaNanos = antelacionMaximaNanos,
            errorDeRejillaMaximoNanos = errorDeRejillaMaximoNanos,
            ventanaMtu = ventanaMtu,
            origenRejillaNanos = rejilla?.nanos ?: 0L,
            primerAcento = primerAcento,
            primerDesplazamiento = primerDesplazamiento,
            primerAtNanos = primerAtNanos,
            primerDecision = primerDecision,
        )

    /** `true` mientras hay un comando programado por cumplir o una precuenta sonando. */
    val hasPendingOperation: Boolean
        @Synchronized get() = pendientes.isNotEmpty() || finDeCuenta != null

    /** `true` cuando un concierto espera, entre dos elementos, a que se continúe. */
    val estaEsperandoEntreElementos: Boolean
        @Synchronized get() = espera != null

    // ─── Bucle ───────────────────────────────────────────────────────────────

    /**
     * Avanza el motor hasta ahora: cumple los comandos vencidos, cierra la precuenta, pasa de
     * elemento al terminar uno, dispara el cue que toque y programa los clicks de la ventana.
     */
    @Synchronized
    fun tick(): LiveState {
        if (liberado) return estado(timeSource.nanoTime())
        val ahora = timeSource.nanoTime()
        cumplirPendientes(ahora)
        finDeCuenta?.let { if (ahora >= it) finDeCuenta = null }
        if (clock.isPlaying) {
            if (clock.isAtEndOfElement) {
                terminarElemento()
            } else {
                if (finDeCuenta == null) evaluarCue()
                programarClicks(ahora)
            }
        }
        return estado(ahora)
    }

    /** Estado actual, sin avanzar nada. */
    @Synchronized
    fun currentState(): LiveState = estado(timeSource.nanoTime())

    // ─── Transporte ──────────────────────────────────────────────────────────

    /**
     * Arranca desde la posición actual (tras la precuenta si está activa y la posición abre un
     * compás). Un concierto terminado vuelve a empezar su último tema.
     * @return `false` si ya sonaba.
     */
    @Synchronized
    fun play(): Boolean = arrancar(timeSource.nanoTime())

    /** Pausa en la posición actual (una precuenta en curso se cancela). @return `false` si no sonaba. */
    @Synchronized
    fun pause(): Boolean {
        if (!clock.isPlaying) return false
        clock.pause()
        finDeCuenta = null
        silenciar()
        return true
    }

    /** Detiene y vuelve al inicio del tema actual. */
    @Synchronized
    fun stop(): Boolean {
        clock.stop()
        terminado = false
        espera = null
        aviso = null
        finDeCuenta = null
        pendientes.clear()
        cues.reset()
        fijarTramo()
        silenciar()
        return true
    }

    /** Salta a la sección siguiente (o al tema siguiente desde la última). */
    @Synchronized
    fun nextSection(): Boolean = navegar { clock.nextSection() }

    /** Vuelve a la sección anterior (o a la última del tema anterior desde la primera). */
    @Synchronized
    fun previousSection(): Boolean = navegar { clock.previousSection() }

    /** Salta al inicio del tema siguiente. */
    @Synchronized
    fun nextItem(): Boolean = navegar { clock.nextElement() }

    /** Salta al inicio del tema anterior. */
    @Synchronized
    fun previousItem(): Boolean = navegar { clock.previousElement() }

    /** Vuelve al inicio de la sección actual. */
    @Synchronized
    fun restartSection(): Boolean = navegar {
        clock.repeatCurrentSection()
        true
    }

    /** Cambia el tempo vivo del tema actual; los clicks ya programados se rehacen con él. */
    @Synchronized
    fun setTempo(bpm: Int): Boolean {
        val tempo = Tempo.ofOrNull(bpm) ?: return false
        clock.setTempo(tempo)
        tempoEnVivo += clock.elementIndex
        fijarTramo()
        reanclar()
        return true
    }

    /** Detiene el motor y suelta el audio que tomó la apertura. */
    @Synchronized
    fun release() {
        if (liberado) return
        liberado = true
        pendientes.clear()
        finDeCuenta = null
        clock.pause()
        silenciar()
        audio.release()
    }

    /** Tonos de los cues del repertorio, para precargarlos. */
    fun tonesInRepertoire(): List<ToneSpec> =
        timeline.elements
            .flatMap { it.occurrences }
            .mapNotNull { it.winningCue?.output?.tone }
            .distinct()

    // ─── Sesión de red ───────────────────────────────────────────────────────

    /** Un [SessionCommand.At] futuro espera a su instante; cualquier otro se aplica ya. */
    @Synchronized
    override fun applyCommand(command: SessionCommand): Boolean {
        val ahora = timeSource.nanoTime()
        if (command is SessionCommand.At && command.atNanos > ahora) {
            pendientes += command
            return true
        }
        return aplicar(command, ahora)
    }

    /**
     * Anota la posición de quien dirige. No mueve el reloj: solo mide el desfase cuando los dos
     * están en el mismo compás. Desde la primera posición recibida, este motor sigue a otro y su
     * metrónomo calla.
     */
    @Synchronized
    override fun applyPosition(snapshot: ExecutionSnapshot) {
        sigueAUnDirector = true
        val occ = clock.currentOccurrence
        val pos = clock.position()
        val local = LocalExecutionState(clock.elementIndex, occ.sectionId, pos.measureIndex, clock.playbackState)
        desfaseMtu = if (local.matches(snapshot) && occ.index == snapshot.occurrenceIndex) {
            pos.mtuInMeasure - snapshot.mtuInMeasure
        } else {
            ExecutionSnapshot.UNMEASURED_OFFSET
        }
    }

    @Synchronized
    override fun capture(epoch: RuntimeEpoch, seq: PositionSeq): ExecutionSnapshot {
        val occ = clock.currentOccurrence
        val pos = clock.position()
        return ExecutionSnapshot(
            eventId = sessionEventId,
            eventTitle = sessionEventTitle,
            epoch = epoch,
            seq = seq,
            itemIndex = clock.elementIndex,
            occurrenceIndex = occ.index,
            sectionId = occ.sectionId,
            measureIndex = pos.measureIndex,
            mtuInMeasure = pos.mtuInMeasure,
            tempoBpm = clock.effectiveTempo.bpm,
            playback = clock.playbackState,
            isFinished = terminado,
            offsetMtu = desfaseMtu,
        )
    }

    private fun aplicar(command: SessionCommand, instante: Long): Boolean = when (command) {
        SessionCommand.Play -> arrancar(instante)
        SessionCommand.Pause -> pause()
        SessionCommand.Stop -> stop()
        SessionCommand.NextItem -> nextItem()
        SessionCommand.PreviousItem -> previousItem()
        SessionCommand.NextSection -> nextSection()
        SessionCommand.PreviousSection -> previousSection()
        is SessionCommand.Seek -> navegar {
            clock.seekSection(command.sectionId).also { if (it) clock.seekMeasure(command.measureIndex) }
        }
        is SessionCommand.SetTempo -> setTempo(command.bpm)
        is SessionCommand.At -> applyCommand(command.command)
    }

    private fun cumplirPendientes(ahora: Long) {
        val vencidos = pendientes.filter { it.atNanos <= ahora }
        if (vencidos.isEmpty()) return
        pendientes.removeAll(vencidos)
        // Play is anchored at its planned instant, so a tick that comes a few ms late does not
        // shift the start.
        vencidos.forEach { aplicar(it.command, it.atNanos) }
    }

    // ─── Mecánica ────────────────────────────────────────────────────────────

    private fun arrancar(instante: Long): Boolean {
        if (liberado || clock.isPlaying) return false
        if (terminado) {
            clock.stop()
            terminado = false
            cues.reset()
            fijarTramo()
        }
        espera = null
        audio.start()
        val lugar = lugarDe(clock.currentOccurrence, clock.offset)
        if (preCountEnabled && lugar.mtuInMeasure == 0 && lugar.grouping.mtuPerMeasure > 0) {
            contarAntes(instante, lugar.grouping)
        } else {
            clock.playAt(instante)
        }
        rejilla = null
        programarClicks(timeSource.nanoTime())
        return true
    }

    /**
     * Programa la precuenta desde [instante] con la agrupación del compás de arranque y deja el
     * reloj esperando a que termine.
     */
    private fun contarAntes(instante: Long, grouping: BeatGrouping) {
        val bpm = clock.effectiveTempo.bpm
        val unidades = grouping.unidadesDeClickPorMtu
        val periodo = PeriodoMtu.de(bpm, subdivisionesDelTramo, unidadDelTramo)
        val periodoDeUnidad = PeriodoMtu.de(bpm, subdivisionesDelTramo * unidades, unidadDelTramo)
        val compases = compasesDePrecuenta.compases
        val mtuDeCuenta = compases * grouping.mtuPerMeasure
        val clicks = mutableListOf<ScheduledClick>()
        for (k in 0 until mtuDeCuenta) {
            val enElCompas = k % grouping.mtuPerMeasure
            for (u in 0 until unidades) {
                val unidad = enElCompas * unidades + u
                val accent = grouping.accentEnUnidad(unidad)
                if (accent == ClickAccent.NONE) continue
                clicks += ScheduledClick(
                    instante + periodo.nanos(k) + periodoDeUnidad.nanos(u),
                    accent,
                    k / grouping.mtuPerMeasure,
                    enElCompas,
                    unidad,
                )
            }
        }
        inicioDeCuenta = instante
        pulsosDeCuenta = compases * grouping.pulseCount
        pulsoDeCuentaNanos = periodoDeUnidad.nanos(grouping.pulsoEnUnidades).coerceAtLeast(1L)
        val fin = instante + periodo.nanos(mtuDeCuenta)
        finDeCuenta = fin
        programados += clicks.size
        if (suenaElMetronomo()) audio.scheduleClicks(clicks)
        clock.playAt(fin)
    }

    /**
     * Mueve el reloj con [salto]. Si sonaba, sigue sonando desde el destino; una precuenta en curso
     * vuelve a empezar allí.
     */
    private inline fun navegar(salto: () -> Boolean): Boolean {
        val contando = finDeCuenta != null && clock.isPlaying
        if (contando) {
            clock.pause()
            finDeCuenta = null
        }
        val movido = salto()
        if (movido) {
            espera = null
            aviso = null
            terminado = false
            cues.reset()
            fijarTramo()
        }
        if (contando) {
            silenciar()
            arrancar(timeSource.nanoTime())
        } else {
            reanclar()
        }
        return movido
    }

    /** El reloj acaba de re-anclar su tramo: se copian sus parámetros. */
    private fun fijarTramo() {
        val occ = clock.currentOccurrence
        subdivisionesDelTramo = occ.subdivisions
        unidadDelTramo = occ.tempoUnit
    }

    /** Descarta los clicks programados y rehace la rejilla desde el reloj. */
    private fun reanclar() {
        if (rejilla != null || clock.isPlaying) {
            audio.discardScheduledClicks()
            descartes++
        }
        rejilla = null
        if (clock.isPlaying) programarClicks(timeSource.nanoTime())
    }

    private fun silenciar() {
        rejilla = null
        audio.discardScheduledClicks()
        descartes++
        audio.stop()
    }

    /** Al final de un tema: espera entre temas, o fin del concierto en el último. */
    private fun terminarElemento() {
        val i = clock.elementIndex
        rejilla = null
        aviso = null
        if (i + 1 < timeline.elementCount) {
            espera = LiveInterItemWait(i, timeline.elementAt(i).title, i + 1, timeline.elementAt(i + 1).title)
            clock.seekElement(i + 1)
            clock.waitForDirector()
            cues.reset()
            fijarTramo()
        } else {
            terminado = true
            clock.pause()
        }
        audio.stop()
    }

    private fun suenaElMetronomo(): Boolean = elMetronomoDeLaSesionSuenaEn(esDirector = !sigueAUnDirector)

    /** Ventana de programación por delante del instante actual. */
    private fun ventanaNanos(): Long = maxOf(audio.horizonNanos, VENTANA_MINIMA_NANOS)

    /**
     * Recorre los MTU del elemento desde [proximoMtu] hasta la ventana y programa un click en cada
     * unidad con acento.
     */
    private fun programarClicks(ahora: Long) {
        if (!clock.isPlaying) return
        val r = rejilla ?: anclar(ahora)
        val limite = ahora + ventanaNanos()
        val fin = clock.currentElement.mtuLength
        val colocable = audio.primerInstanteColocableNanos
        val nuevos = mutableListOf<ScheduledClick>()
        var m = proximoMtu
        while (fin == null || m < fin) {
            val base = r.nanos + r.periodo.nanos(m - r.offset)
            if (base >= limite) break
            val lugar = lugarDe(occurrenceEn(m), m)
            val g = lugar.grouping
            if (g.mtuPerMeasure > 0) {
                val unidades = g.unidadesDeClickPorMtu
                val periodoDeUnidad = PeriodoMtu.de(r.bpm, subdivisionesDelTramo * unidades, unidadDelTramo)
                for (u in 0 until unidades) {
                    val unidad = lugar.mtuInMeasure * unidades + u
                    val accent = g.accentEnUnidad(unidad)
                    if (accent == ClickAccent.NONE) continue
                    val at = base + periodoDeUnidad.nanos(u)
                    anotarClick(at, ahora, colocable, r, m, u, unidades, accent, g, lugar.mtuInMeasure)
                    nuevos += ScheduledClick(at, accent, lugar.measureIndex, lugar.mtuInMeasure, unidad)
                }
            }
            m++
        }
        proximoMtu = m
        if (nuevos.isNotEmpty() && suenaElMetronomo()) audio.scheduleClicks(nuevos)
    }

    /** Fija la rejilla en la frontera del MTU en curso del reloj. */
    private fun anclar(ahora: Long): Rejilla {
        var offset: Int
        var origen: Long
        // The boundary and the offset are read until both belong to the same MTU.
        do {
            offset = clock.offset
            origen = clock.mtuOriginNanos()
        } while (clock.offset != offset)
        val bpm = clock.effectiveTempo.bpm
        val periodo = PeriodoMtu.de(bpm, subdivisionesDelTramo, unidadDelTramo)
        val r = Rejilla(offset, origen, periodo, bpm)
        rejilla = r
        reanclas++
        ventanaMtu = (ventanaNanos() / periodo.nanosDouble()).toInt() + 1
        // A boundary already behind us has sounded (or was cut mid-MTU), so the walk starts at the
        // next one.
        proximoMtu = if (origen < ahora) offset + 1 else offset
        primerAcento = ""
        return r
    }

    private fun anotarClick(
        at: Long,
        ahora: Long,
        colocable: Long,
        r: Rejilla,
        m: Int,
        u: Int,
        unidades: Int,
        accent: ClickAccent,
        g: BeatGrouping,
        mtuInMeasure: Int,
    ) {
        val antelacion = at - ahora
        val decision = when {
            antelacion < 0 -> "TARDE"
            at < colocable -> "SIN_MARGEN"
            else -> "A_TIEMPO"
        }
        if (antelacion < 0) tarde++
        if (at < colocable) sinMargen++
        if (colocable > 0L) {
            val margen = at - colocable
            if (margenMotorNanos < 0 || margen < margenMotorNanos) margenMotorNanos = margen.coerceAtLeast(0L)
        }
        if (programados == 0L) {
            antelacionMinimaNanos = antelacion
            antelacionMaximaNanos = antelacion
        } else {
            if (antelacion < antelacionMinimaNanos) antelacionMinimaNanos = antelacion
            if (antelacion > antelacionMaximaNanos) antelacionMaximaNanos = antelacion
        }
        val exacto = r.nanos + r.periodo.nanosDouble() * ((m - r.offset) + u.toDouble() / unidades)
        val error = abs(at - exacto.toLong())
        if (error > errorDeRejillaMaximoNanos) errorDeRejillaMaximoNanos = error
        if (primerAcento.isEmpty()) {
            primerAcento = accent.name
            primerDesplazamiento = g.desplazamientoEnElPulso(mtuInMeasure)
            primerAtNanos = at
            primerDecision = decision
        }
        programados++
    }

    private fun evaluarCue() {
        val decision = cues.evaluate()
        val cue = decision.cue
        if (!decision.fire || cue == null) return
        val occ = clock.currentOccurrence
        aviso = AvisoVivo(
            clock.elementIndex,
            occ.startOffset,
            LiveCueNotice(cue.output.visualText, decision.clipped, cue.output.hasAudio || cue.output.tone != null),
        )
        sonar(cue)
    }

    /** La guía grabada del cue; si no suena, su tono. */
    private fun sonar(cue: Cue) {
        val grabada = cue.output.audioRef?.let { audio.playCue(it.path) }
        if (grabada?.played != true) cue.output.tone?.let { audio.playTone(it) }
    }

    // ─── Lectura de la posición ──────────────────────────────────────────────

    private class Lugar(val section: Section, val measureIndex: Int, val mtuInMeasure: Int, val grouping: BeatGrouping)

    private fun seccionDe(occ: Occurrence): Section =
        checkNotNull(songs[occ.sourceSongId]?.sectionById(occ.sectionId)) { "Seccion no resoluble: ${occ.sectionId}" }

    /** Occurrence del elemento actual que contiene el MTU [offset]. */
    private fun occurrenceEn(offset: Int): Occurrence {
        val occurrences = clock.currentElement.occurrences
        var current = occurrences.first()
        for (occurrence in occurrences) {
            if (occurrence.startOffset > offset) break
            current = occurrence
        }
        return current
    }

    /**
     * Compás y MTU dentro del compás del MTU [offset]. Una sección libre se cuenta en compases de
     * su fórmula.
     */
    private fun lugarDe(occ: Occurrence, offset: Int): Lugar {
        val section = seccionDe(occ)
        val enSeccion = (offset - occ.startOffset).coerceAtLeast(0)
        if (occ.measureCount == null) {
            val g = section.groupingAt(0)
            val porCompas = g.mtuPerMeasure.coerceAtLeast(1)
            return Lugar(section, enSeccion / porCompas, enSeccion % porCompas, g)
        }
        val pos = section.locatePosition(enSeccion)
        val g = section.groupingAt(pos.measureIndex)
        return Lugar(section, pos.measureIndex, pos.mtuInMeasure.coerceAtMost((g.mtuPerMeasure - 1).coerceAtLeast(0)), g)
    }

    private fun estado(ahora: Long): LiveState {
        val indice = clock.elementIndex
        val elemento = clock.currentElement
        val occurrences = elemento.occurrences
        val occ = clock.currentOccurrence
        val posicion = occurrences.indexOfFirst { it.startOffset == occ.startOffset && it.index == occ.index }
            .coerceAtLeast(0)
        val lugar = lugarDe(occ, clock.offset)
        val section = lugar.section
        val g = lugar.grouping
        val siguiente = occurrences.getOrNull(posicion + 1)
            ?: timeline.elements.getOrNull(indice + 1)?.occurrences?.firstOrNull()
        val compasesAlSiguiente = clock.measuresToNextBoundary
        val pulso = g.pulseAt(lugar.mtuInMeasure) + 1
        val cuenta = finDeCuenta?.takeIf { ahora < it && clock.isPlaying }?.let {
            LivePreCount(
                (((ahora - inicioDeCuenta).coerceAtLeast(0L) / pulsoDeCuentaNanos).toInt() + 1)
                    .coerceIn(1, pulsosDeCuenta.coerceAtLeast(1)),
                pulsosDeCuenta,
            )
        }
        val largo = elemento.mtuLength
        val avisoActual = aviso?.takeIf { it.elemento == indice && it.inicio == occ.startOffset }?.aviso
        return LiveState(
            eventTitle = sessionEventTitle,
            itemIndex = indice,
            itemCount = timeline.elementCount,
            itemTitle = elemento.title,
            itemIsMedley = elemento.target is TargetRef.ToMedley,
            sourceSongTitle = if (elemento.target is TargetRef.ToMedley) songs[occ.sourceSongId]?.title else null,
            sectionId = occ.sectionId,
            sectionName = occ.sectionName,
            sectionKind = occ.sectionKind,
            occurrenceNumber = occ.index + 1,
            occurrenceCount = section.repeat.times,
            isOpenSection = occ.isOpen,
            sectionIndex = posicion,
            sectionTotal = occurrences.size,
            canGoToNextSection = posicion < occurrences.size - 1 || indice < timeline.elementCount - 1,
            canGoToPreviousSection = posicion > 0 || indice > 0,
            measureNumber = lugar.measureIndex + 1,
            measureCount = occ.measureCount,
            pulse = pulso,
            pulseCount = g.pulseCount,
            mtuInMeasure = lugar.mtuInMeasure,
            mtuPerMeasure = g.mtuPerMeasure,
            grouping = g,
            timeSignature = section.timeSignatureAt(lugar.measureIndex),
            effectiveTempo = clock.effectiveTempo.bpm,
            tempoOrigin = if (indice in tempoEnVivo) TempoOrigin.LIVE_OVERRIDE else elemento.tempoOrigin,
            effectiveKey = elemento.key.toString(),
            playback = clock.playbackState,
            progress = if (terminado) 1f else largo?.let { (clock.offset.toFloat() / it).coerceIn(0f, 1f) } ?: 0f,
            chords = acordes(section, lugar, siguiente),
            notes = section.notes,
            nextSectionName = siguiente?.sectionName,
            nextSectionKind = siguiente?.sectionKind,
            measuresToNext = compasesAlSiguiente,
            pulsesToNext = compasesAlSiguiente?.let { (it - 1).coerceAtLeast(0) * g.pulseCount + (g.pulseCount - pulso + 1) },
            upcoming = loQueViene(posicion),
            pendingCueText = occ.winningCue?.output?.visualText?.takeIf { avisoActual == null },
            cue = avisoActual,
            isFinished = terminado,
            preCount = cuenta,
            esperaEntreElementos = espera,
        )
    }

    /** Acordes de la sección en curso, marcados contra la posición, y los de la siguiente. */
    private fun acordes(section: Section, lugar: Lugar, siguiente: Occurrence?): List<LiveChord> {
        val propios = section.chords.sortedWith(compareBy({ it.measureIndex }, { it.mtuInMeasure }))
        val actual = propios.indexOfLast {
            it.measureIndex < lugar.measureIndex ||
                (it.measureIndex == lugar.measureIndex && it.mtuInMeasure <= lugar.mtuInMeasure)
        }
        val enCurso = propios.mapIndexed { i, c ->
            LiveChord(c.symbol, c.label, c.bassNote, c.measureIndex, c.mtuInMeasure, i < actual, i == actual)
        }
        val proximos = siguiente?.let { seccionDe(it).chords }.orEmpty()
            .sortedWith(compareBy({ it.measureIndex }, { it.mtuInMeasure }))
            .map { LiveChord(it.symbol, it.label, it.bassNote, it.measureIndex, it.mtuInMeasure, false, false, true) }
        return enCurso + proximos
    }

    /** La sección en curso, las que quedan del tema (hasta [MAX_PROXIMAS]) y el tema siguiente. */
    private fun loQueViene(posicion: Int): List<LiveUpcoming> {
        val occurrences = clock.currentElement.occurrences
        val delTema = occurrences.drop(posicion).take(MAX_PROXIMAS + 1).mapIndexed { i, o ->
            LiveUpcoming(o.sectionName, o.sectionKind, i == 0)
        }
        val tema = timeline.elements.getOrNull(clock.elementIndex + 1)?.let { LiveUpcoming(it.title, null, false) }
        return delTema + listOfNotNull(tema)
    }

    private companion object {
        /** Ventana mínima de programación de clicks. */
        const val VENTANA_MINIMA_NANOS = 200_000_000L

        /** Secciones siguientes que se listan en lo que viene. */
        const val MAX_PROXIMAS = 3
    }
}
