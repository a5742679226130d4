package dev.selvadex.application.port

import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef

/** An event package: the event plus its embedded songs and medleys. */
data class EventPackage(
    val event: Event,
    val songs: List<Song> = emptyList(),
    val medleys: List<Medley> = emptyList(),
) {
    /** Ids of item targets whose content is not embedded in this package. */
    fun unresolvedTargets(): List<String> {
        // Sets keep each membership check below cheap.
        val songIds = songs.map { it.id.value }.toSet()
        val medleyIds = medleys.map { it.id.value }.toSet()
        // Targets whose content is embedded yield null and are dropped; distinct then turns two
        // items pointing at one missing song into one id.
        return event.items.mapNotNull { item ->
            when (val target = item.target) {
                is TargetRef.ToSong -> target.songId.value.takeIf { it !in songIds }
                is TargetRef.ToMedley -> target.medleyId.value.takeIf { it !in medleyIds }
            }
        }.distinct()
    }
}
