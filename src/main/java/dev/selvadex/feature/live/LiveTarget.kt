package dev.selvadex.feature.live

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId

/** A live session target: a song, a medley, or a whole concert. */
sealed interface LiveTarget {
    /**
     * Each variant carries only the id of the thing it targets.
     */
    data class Cancion(val songId: SongId) : LiveTarget
    data class Popurri(val medleyId: MedleyId) : LiveTarget
    data class Concierto(val eventId: EventId) : LiveTarget
}
