/*
 * Feeds homeSnapshot fixed song, medley and event summaries, execution statistics, a LocalUser and
 * a fixed clock. It then checks the Home data derived from them. Whether an item is playable or a
 * draft decides the repertoire counts and whether the most recently played concert is offered for
 * continuation. Execution counts are summed per item and scaled against the most played one.
 */
package dev.selvadex.application.home

import dev.selvadex.application.local.LocalUser
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.stats.ExecutedEvent
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.application.stats.StatisticsSnapshot
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** What Home shows: the concert to go back to, the counts and the most played. */
class HomeSnapshotTest {

    /**
     * Milliseconds in a day. Every timestamp below is now minus whole days, so now - day yields
     * the label "ayer".
     */
    private val day = 24L * 60 * 60 * 1000
    private val now = 1_710_590_400_000L // 2024-03-16T12:00Z

    private val songs = listOf(
        SongSummary(SongId("s1"), "Amapola", 3, true, 100, "C"),
        SongSummary(SongId("s2"), "Bésame", 2, true, 90, "Am"),
        SongSummary(SongId("s3"), "Borrador", 0, false, null, null),
    )
    private val medleys = listOf(MedleySummary(MedleyId("m1"), "Valses", 2, true))
    private val gala = EventSummary(EventId("gala"), "Gala", "2024-03-20", 5, true)
    private val ensayo = EventSummary(EventId("ensayo"), "Ensayo", null, 0, false)

    /**
     * Each entry's two counts are added together: Bésame 1+1=2, Amapola 6+2=8 and Valses 4+0=4,
     * making 14 in all.
     */
    private val played = listOf(
        ExecutionSummary("s2", "Bésame", false, 1, 1, now - 3 * day),
        ExecutionSummary("s1", "Amapola", false, 6, 2, now - day),
        ExecutionSummary("m1", "Valses", true, 4, 0, now - 2 * day),
    )

    @Test
    fun snapshotGivesTheConcertToResumeTheCountsAndTheMostPlayed() {
        val statistics = StatisticsSnapshot(
            played,
            listOf(ExecutedEvent(gala.id, "Gala", 3, now - day), ExecutedEvent(EventId("borrada"), "Vieja", 1, now - 9 * day)),
        )
        // A LocalUser named only with spaces gives a null userName and DEFAULT_NAME as the
        // sessionName.
        val home = homeSnapshot(songs, medleys, listOf(gala, ensayo), statistics, LocalUser("  "), now)

        assertNull(home.userName)
        assertEquals(LocalUser.DEFAULT_NAME, home.sessionName)
        // The gala is the most recently executed event, a day ago, and it is still playable. Its 5
        // comes from its EventSummary, and its 3 from the statistics.
        assertEquals(HomeContinuation(gala.id, "Gala", 5, 3, now - day, "ayer"), home.continuation)
        // Drafts, one song and the empty concert, are counted apart from the playable ones.
        assertEquals(HomeRepertoireCounts(songs = 2, medleys = 1, events = 1, drafts = 2), home.counts)
        // Activity is ordered by summed count, and each fraction is that count over the largest
        // one: 8/8=1, 4/8=0.5 and 2/8=0.25.
        assertEquals(
            listOf(
                HomeActivity("s1", "Amapola", false, 8, 1f),
                HomeActivity("m1", "Valses", true, 4, 0.5f),
                HomeActivity("s2", "Bésame", false, 2, 0.25f),
            ),
            home.activity,
        )
        assertEquals(14, home.totalExecutions)
        // The result is 2 although "borrada" is not among the given events, so this counts the
        // executed-event entries in the statistics.
        assertEquals(2, home.executedEvents)
    }

    @Test
    fun lastPlayedConcertThatCanNoLongerBePlayedGivesNoContinuation() {
        // Here the latest executed event is the empty, non-playable ensayo, so no continuation is
        // offered even though the gala is still playable.
        val statistics = StatisticsSnapshot(played, listOf(ExecutedEvent(gala.id, "Gala", 3, now - 2 * day), ExecutedEvent(ensayo.id, "Ensayo", 1, now)))
        val home = homeSnapshot(songs, medleys, listOf(gala, ensayo), statistics, LocalUser("Rosa"), now)

        assertNull(home.continuation)
        assertEquals("Rosa", home.userName)
    }
}
