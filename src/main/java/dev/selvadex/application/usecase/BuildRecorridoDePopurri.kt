package dev.selvadex.application.usecase

import dev.selvadex.application.port.TimingContentPort
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.timing.rational.qPerMtu
import dev.selvadex.timing.timeline.TimelineBuildResult
import dev.selvadex.timing.timeline.TimelineBuilder
import dev.selvadex.timing.timeline.TimelineElement

/**
 * Calcula el recorrido de un popurrí: arma un `Event` sintético con un único
 * `EventItem` del tipo `TargetRef.ToMedley` apuntando al popurrí, lo pasa por
 * `TimelineBuilder` y transforma el primer `TimelineElement` resultante al
 * modelo de lectura del editor.
 */
class BuildRecorridoDePopurri(private val content: TimingContentPort) {

    /**
     * Carga el popurrí y sus canciones desde el puerto; devuelve null si el
     * popurrí no existe.
     */
    suspend fun execute(medleyId: MedleyId): RecorridoDeEjecucion? {
        val medley = content.loadMedley(medleyId) ?: return null
        return execute(medley, content.loadSongsOf(medley))
    }

    /**
     * Entrada pura a valores ya cargados, sin tocar el puerto.
     *
     * Las referencias sin canción disponible se devuelven en
     * `missingSourceSongIds`.
     */
    fun execute(medley: Medley, songs: List<Song>): RecorridoDeEjecucion? {
        // Sin popurrí ejecutable no hay recorrido.
        if (!medley.isExecutable()) return null

        // Canciones referenciadas por los segmentos, sin repetir, en orden
        // de aparición.
        val songIds = medley.segments.map { it.source.songId }.distinct()
        // If an id appears more than once in songs, associateBy keeps the last song with that id.
        val songsById = songs.associateBy { it.id }
        // Missing songs do not stop the build. Their raw ids are reported in order of first
        // appearance.
        val missingSourceSongIds = songIds
            .filterNot { songsById.containsKey(it) }
            .map { it.value }
        val medleysById = mapOf(medley.id to medley)

        val event = Event(
            id = EventId(RECORRIDO_EVENT_ID),
            title = medley.title,
            items = listOf(
                EventItem(
                    id = EventItemId(RECORRIDO_ITEM_ID),
                    target = TargetRef.ToMedley(medley.id),
                ),
            ),
        )

        // The event has exactly one item, so only the first element matters. An invalid build or
        // no elements returns null, the same result as a missing medley.
        val element = when (val result = TimelineBuilder.build(event, SnapshotTimelineContent(songsById, medleysById))) {
            is TimelineBuildResult.Built -> result.timeline.elements.firstOrNull() ?: return null
            is TimelineBuildResult.Impossible -> return null
        }
        return element.leer(medley.title, missingSourceSongIds)
    }

    private fun TimelineElement.leer(
        title: String,
        missingSourceSongIds: List<String>,
    ): RecorridoDeEjecucion? {
        // Sin ocurrencias no hay recorrido.
        if (occurrences.isEmpty()) return null
        val bpm = effectiveTempo.bpm

        // Per-pair totals are counted before the steps are built, so each step can say "2 of 3"
        // even for the first occurrence.
        val totalOccurrences = occurrences
            .groupingBy { it.sourceSongId to it.sectionId }
            .eachCount()
        val seen = mutableMapOf<Pair<SongId, SectionId>, Int>()

        val steps = occurrences.mapIndexed { index, occurrence ->
            val key = occurrence.sourceSongId to occurrence.sectionId
            // merge stores 1 for an unseen song and section pair and otherwise returns the
            // incremented count, so occurrenceIndex is 1-based. For example, the third time a
            // chorus is played it gets 3.
            val occurrenceIndex = seen.merge(key, 1, Int::plus) ?: 1
            PasoDelRecorrido(
                numero = index + 1,
                seccion = occurrence.sectionName,
                deLaCancion = occurrence.sourceSongId.value,
                pasada = occurrenceIndex,
                pasadas = totalOccurrences[key] ?: 1,
                compases = occurrence.measureCount,
                salida = occurrence.transition,
            )
        }

        val openCount = occurrences.count { it.isOpen }
        // Con secciones abiertas el total no es calculable.
        val totalDurationMs = if (openCount > 0) {
            null
        } else {
            // Suma en unidad `q` tramo a tramo y una sola conversión final a
            // milisegundos, redondeando hacia arriba.
            val totalQ = occurrences.fold(0L) { acc, occurrence ->
                val contribution = qPerMtu(bpm, occurrence.subdivisions, occurrence.tempoUnit)
                    .ceilScaledBy((occurrence.mtuLength ?: 0).toLong())
                // An occurrence with null mtuLength contributes zero. The sum is then rounded up
                // to whole milliseconds, so 6e10 + 1 q gives 2 ms. At this scale a Long holds
                // about 1.5e8 ms, roughly 42 hours.
                acc + contribution
            }
            (totalQ + Q_POR_MILISEGUNDO - 1) / Q_POR_MILISEGUNDO
        }

        val openExplanation = when {
            openCount == 0 -> null
            // One open section uses the singular message. More than one open section includes the
            // count.
            openCount == 1 -> "Esta ruta incluye una sección que dura hasta que la pares, " +
                "así que el total depende de cuánto la dejes sonar."
            else -> "Esta ruta incluye $openCount secciones que duran hasta que las " +
                "pares, así que el total depende de cuánto las dejes sonar."
        }

        return RecorridoDeEjecucion(
            titulo = title,
            pasos = steps,
            duracionEstimadaMs = totalDurationMs,
            porQueNoHayDuracion = openExplanation,
            bpmEfectivo = bpm,
            referenciasQueFaltan = missingSourceSongIds,
        )
    }

    private companion object {
        /**
         * Fixed ids mean every call builds the same synthetic event for a given medley.
         */
        const val RECORRIDO_EVENT_ID = "editor-popurri-recorrido"
        const val RECORRIDO_ITEM_ID = "editor-popurri-recorrido-1"
        /** 60 s por minuto × 10⁹ nanos por segundo: escala de `Q`. */
        const val Q_POR_MILISEGUNDO = 60L * 1_000_000_000L
        const val NANOS_POR_MILISEGUNDO = 1_000_000L
    }
}
