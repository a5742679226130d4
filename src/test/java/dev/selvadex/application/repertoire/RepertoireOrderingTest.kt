/*
 * Checks the sort helpers for the song, medley and concert summary lists. Each call takes a list
 * and an order enum and returns a new list, and the assertions pin down how missing values and
 * drafts are placed. In both TITLE checks, the result is expected to keep the order of the list
 * passed in.
 */
package dev.selvadex.application.repertoire

import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.SongSummary
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import org.junit.Assert.assertEquals
import org.junit.Test

/** Each sort order of the library lists. */
class RepertoireOrderingTest {

    /**
     * The title doubles as the SongId. The count 1 and the flag true are the same for every song,
     * so only bpm and key vary.
     */
    private fun song(title: String, key: String?, bpm: Int?) =
        SongSummary(SongId(title), title, 1, true, bpm, key)

    @Test
    fun songsSortByTitleKeyAndTempoWithMissingValuesLast() {
        val songs = listOf(
            song("zamba", "Am", 90),
            song("Bolero", null, 120),
            song("cumbia", "D", null),
            song("Alegría", "C", 120),
            song("bambuco", "tono raro", 70),
        )
        fun List<SongSummary>.titles() = map { it.title }

        // TITLE is expected to return zamba, Bolero, cumbia, Alegría, bambuco, exactly as given.
        assertEquals(songs.titles(), sortSongs(songs, SongOrder.TITLE).titles())
        // The parsed keys C, D and Am come first. "tono raro" follows them, and Bolero, which has
        // no key, is last.
        assertEquals(
            listOf("Alegría", "cumbia", "zamba", "bambuco", "Bolero"),
            sortSongs(songs, SongOrder.KEY).titles(),
        )
        // Alegría and Bolero tie at 120. Alegría comes first even though Bolero precedes it in the
        // input. cumbia, with no bpm, is last.
        assertEquals(
            listOf("bambuco", "zamba", "Alegría", "Bolero", "cumbia"),
            sortSongs(songs, SongOrder.TEMPO).titles(),
        )
    }

    @Test
    fun medleysAndConcertsSortByStateWithDraftsLast() {
        val medleys = listOf(
            MedleySummary(MedleyId("m1"), "Valses", 0, false),
            MedleySummary(MedleyId("m2"), "tangos", 3, true),
            MedleySummary(MedleyId("m3"), "Boleros", 2, true),
        )
        assertEquals(medleys, sortMedleys(medleys, MedleyOrder.TITLE))
        // Valses, the only draft (false), goes last behind the two entries flagged true.
        assertEquals(listOf("Boleros", "tangos", "Valses"), sortMedleys(medleys, MedleyOrder.STATE).map { it.title })

        val events = listOf(
            EventSummary(EventId("e1"), "Ensayo", null, 0, false),
            EventSummary(EventId("e2"), "gala", "2025-05-01", 4, true),
            EventSummary(EventId("e3"), "Boda", "2025-06-01", 2, true),
        )
        assertEquals(events, sortEvents(events, EventOrder.TITLE))
        // Boda comes before gala even though its date string is later. Ensayo has no date and is a
        // draft, and it goes last.
        assertEquals(listOf("Boda", "gala", "Ensayo"), sortEvents(events, EventOrder.STATE).map { it.title })
    }
}
