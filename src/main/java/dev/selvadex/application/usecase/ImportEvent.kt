package dev.selvadex.application.usecase

import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TransactionScope
import dev.selvadex.domain.music.Event

/**
 * Decodes an exported event package and writes its songs, medleys and
 * event in a single transaction. Songs and medleys that already exist
 * locally (same id) are skipped under [DuplicatePolicy.KEEP_LOCAL] and
 * overwritten otherwise; the event itself is always saved.
 *
 * Input that cannot be decoded is surfaced as a [Result.NotReadable].
 */
class ImportEvent(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val codec: ContentCodecPort,
    private val transaction: TransactionScope = TransactionScope.DIRECT,
) {

    data class Report(
        val event: Event,
        val addedSongIds: List<String>,
        val skippedSongIds: List<String>,
        val addedMedleyIds: List<String>,
        val skippedMedleyIds: List<String>,
        val replacedEvent: Boolean,
    ) {
        /**
         * Overwritten items count as added. For example, 3 songs and 1 medley with 1 existing song
         * under KEEP_LOCAL give addedCount 3 and skippedCount 1.
         */
        val addedCount: Int get() = addedSongIds.size + addedMedleyIds.size
        val skippedCount: Int get() = skippedSongIds.size + skippedMedleyIds.size
    }

    sealed interface Result {
        data class Imported(val report: Report) : Result
        data class NotReadable(
            val reason: SerializationFailure,
            val message: String,
        ) : Result
    }

    suspend fun execute(
        json: String,
        duplicatePolicy: DuplicatePolicy = DuplicatePolicy.KEEP_LOCAL,
    ): Result {
        // Decoding happens before the transaction, so unreadable input returns early and nothing
        // is written.
        val payload = when (val decoded = codec.decodeEvent(json)) {
            is SerializationOutcome.Success -> decoded.value
            is SerializationOutcome.Failure ->
                return Result.NotReadable(decoded.reason, decoded.message)
        }

        val addedSongs = mutableListOf<String>()
        val skippedSongs = mutableListOf<String>()
        val addedMedleys = mutableListOf<String>()
        val skippedMedleys = mutableListOf<String>()
        var replaced = false

        transaction.transactional {
            payload.songs.forEach { song ->
                if (songs.exists(song.id) && duplicatePolicy == DuplicatePolicy.KEEP_LOCAL) {
                    skippedSongs.add(song.id.value)
                } else {
                    songs.save(song)
                    addedSongs.add(song.id.value)
                }
            }
            payload.medleys.forEach { medley ->
                if (medleys.byId(medley.id) != null && duplicatePolicy == DuplicatePolicy.KEEP_LOCAL) {
                    skippedMedleys.add(medley.id.value)
                } else {
                    medleys.save(medley)
                    addedMedleys.add(medley.id.value)
                }
            }
            // Read before the save below, otherwise the event would always count as replaced.
            replaced = events.byId(payload.event.id) != null
            events.save(payload.event)
        }

        return Result.Imported(
            Report(
                event = payload.event,
                addedSongIds = addedSongs,
                skippedSongIds = skippedSongs,
                addedMedleyIds = addedMedleys,
                skippedMedleyIds = skippedMedleys,
                replacedEvent = replaced,
            ),
        )
    }
}
