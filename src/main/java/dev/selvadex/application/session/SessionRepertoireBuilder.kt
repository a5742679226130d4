package dev.selvadex.application.session

import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef

/**
 * SessionRepertoireBuilder
 * Crea repertorios para sesiones SOLO cuando el concierto es ejecutable.
 *
 * Responsabilidad:
 *   - Leer el Event desde el repositorio (no recibirlo como parámetro)
 *   - Verificar que existe y es ejecutable
 *   - Resolver todos los contenidos (canciones y medleys)
 *   - Validar estructura de datos
 *   - Crear SessionRepertoire con hash del contenido
 *
 * Invariante: NO codifica repertorios parciales, aunque existan.
 */
class SessionRepertoireBuilder(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val codec: ContentCodecPort,
) {
    /**
     * Intenta crear un SessionRepertoire ejecutando validaciones.
     *
     * Orden de validaciones:
     *   1. Evento existe
     *   2. Evento es ejecutable
     *   3. Todos los contenidos referenciados existen
     *   4. Estructura de datos es válida
     *   5. Codificación y hash
     *
     * @param eventId ID del concierto a ejecutar
     * @param sessionId ID de la sesión a crear
     * @param epoch Epoch de la sesión
     * @return RepertoireOutcome con Ready(repertoire) o Failed(message, detail)
     */
    suspend fun build(
        eventId: EventId,
        sessionId: SessionId,
        epoch: SessionEpoch,
    ): RepertoireOutcome {
        // 1. Leer event desde repositorio
        val event = events.byId(eventId)
            ?: return RepertoireOutcome.Failed(
                "Ese concierto ya no existe",
                eventId.value
            )

        // 2. Verificar ejecutabilidad
        if (!event.isExecutable) {
            // A non-executable event fails before any song or medley lookup is made.
            return RepertoireOutcome.Failed(
                "Este concierto todavía no tiene repertorio",
                "Añade temas antes de crear una sesión"
            )
        }

        // 3. Resolver todos los contenidos referenciados (Set para evitar duplicados)
        val songIds = mutableSetOf<SongId>()
        // mutableSetOf keeps insertion order, so allSongs and allMedleys follow first reference in
        // event.items. That order reaches the codec, and so the JSON and the hash.
        val medleyIds = mutableSetOf<MedleyId>()
        val notFound = mutableListOf<String>()

        for (item in event.items) {
            when (val target = item.target) {
                is TargetRef.ToSong -> {
                    // Each item triggers its own lookup, so an id repeated across items is fetched
                    // once per item.
                    val song = songs.byId(target.songId)
                    if (song != null) {
                        songIds.add(target.songId)
                    } else {
                        notFound.add(target.songId.value)
                    }
                }
                is TargetRef.ToMedley -> {
                    val medley = medleys.byId(target.medleyId)
                    if (medley != null) {
                        medleyIds.add(target.medleyId)
                        // Agregar canciones de segmentos también
                        medley.segments.forEach { seg ->
                            songIds.add(seg.source.songId)
                        }
                    } else {
                        notFound.add(target.medleyId.value)
                    }
                }
            }
        }

        // Every missing reference is gathered before failing, so one message lists them all.
        // distinct() is needed because several items may point at the same id.
        if (notFound.isNotEmpty()) {
            return RepertoireOutcome.Failed(
                "Faltan contenidos que este concierto necesita",
                "No se encuentran: ${notFound.distinct().joinToString(", ")}"
            )
        }

        // 4. Obtener entidades resueltas
        val allSongs = mutableListOf<Song>()
        // Segment song ids were added without a lookup, so a missing segment song is never put in
        // notFound. It is silently dropped here, as is any id that disappears between the two
        // reads.
        songIds.forEach { songId ->
            songs.byId(songId)?.let { allSongs.add(it) }
        }

        val allMedleys = mutableListOf<Medley>()
        medleyIds.forEach { medleyId ->
            medleys.byId(medleyId)?.let { allMedleys.add(it) }
        }

        // 5. Validar estructura (reutiliza validate() de Event)
        val validation = event.validate(
            songs = { songId -> allSongs.find { it.id == songId } },
            medleys = { medleyId -> allMedleys.find { it.id == medleyId } }
        )

        if (!validation.isValid) {
            // Only issue codes reach the detail text, joined in the order validate() returned
            // them.
            val issueDetail = validation.issues.joinToString(", ") { it.code }
            return RepertoireOutcome.Failed(
                "Este concierto no se puede ejecutar todavía",
                "Revisa el repertorio ($issueDetail)"
            )
        }

        // 6. Codificar contenido y calcular su hash
        val contentJson = codec.encodeEvent(event, allSongs, allMedleys)
        // The hash is taken over the exact JSON stored in the repertoire, so both always describe
        // the same content.
        val contentHash = contentHashOf(contentJson)

        // 7. Crear SessionRepertoire
        val repertoire = SessionRepertoire(
            contentHash = contentHash,
            payload = contentJson,
            songIds = allSongs.map { it.id },
            medleyIds = allMedleys.map { it.id.value },
            sessionId = sessionId,
            eventId = event.id,
            epoch = epoch
        )

        return RepertoireOutcome.Ready(repertoire)
    }
}
