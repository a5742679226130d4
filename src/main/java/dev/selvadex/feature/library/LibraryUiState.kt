package dev.selvadex.feature.library

import dev.selvadex.application.home.HomeSnapshot
import dev.selvadex.application.home.emptyHomeSnapshot
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder
import dev.selvadex.application.repertoire.sortEvents
import dev.selvadex.application.repertoire.sortMedleys
import dev.selvadex.application.repertoire.sortSongs

/**
 * Estado de la pantalla de Biblioteca: las tres listas (Canciones, Medleys y
 * Eventos), el query y el orden por sección y los datos de la sección "Hoy".
 * Cada sección expone su propio par query/orden (no uno compartido):
 * filtrar/ordenar una sección no altera el estado de las otras. El filtro y
 * el orden se aplican en memoria sobre las filas ya cargadas.
 */
data class LibraryUiState(
    val songs: List<SongSummary> = emptyList(),
    val medleys: List<MedleySummary> = emptyList(),
    val events: List<EventSummary> = emptyList(),
    val songsQuery: String = "",
    val medleysQuery: String = "",
    val eventsQuery: String = "",
    /**
     * Orden del catálogo de Canciones: [SongOrder.DEFAULT] por default. Se
     * aplica en [visibleSongs].
     */
    val songsOrder: SongOrder = SongOrder.DEFAULT,
    /** Orden del catálogo de Medleys: ver [songsOrder]. */
    val medleysOrder: MedleyOrder = MedleyOrder.DEFAULT,
    /** Orden del catálogo de Eventos: ver [songsOrder]. */
    val eventsOrder: EventOrder = EventOrder.DEFAULT,
    /** Datos de la sección "Hoy". */
    val home: HomeSnapshot = emptyHomeSnapshot(),
    /** Última pieza tocada; `null` si no hay ninguna. */
    val lastPlayed: LastPlayedPiece? = null,
    val helpEnabled: Boolean = true,
    /** Identificadores de las pistas ya descartadas. */
    val dismissedHints: Set<String> = emptySet(),
    val isLoading: Boolean = true,
    val message: String? = null,
    val isError: Boolean = false,
    val borradoDeCancion: BorradoDeCancionPendiente? = null,
) {
    /**
     * These flags read the loaded lists, not the filtered ones, so a query that hides every row
     * still leaves hasSongs true. That is what keeps isEmpty apart from hasSongsButNoMatches;
     * reading visibleSongs here would make the two states the same. The visible lists are getters,
     * not stored fields, so each read filters and sorts the whole list again, and
     * hasSongsButNoMatches pays that cost on every call.
     */
    val hasSongs: Boolean get() = songs.isNotEmpty()
    /**
     * Same rule for medleys: medleysQuery and medleysOrder never change this value.
     */
    val hasMedleys: Boolean get() = medleys.isNotEmpty()
    /**
     * Same rule for events: with an empty events list this is false, whatever eventsQuery holds.
     */
    val hasEvents: Boolean get() = events.isNotEmpty()

    /**
     * Ninguna de las tres secciones tiene piezas, sin importar el filtro ni
     * el orden.
     */
    val isEmpty: Boolean get() = !hasSongs && !hasMedleys && !hasEvents

    /**
     * [songs] filtrado por [songsQuery] (contiene, sin distinguir mayúsculas,
     * sobre el título) y ordenado por [songsOrder], en ese orden.
     */
    val visibleSongs: List<SongSummary>
        get() = songs
            .filter { it.title.matches(songsQuery) }
            .let { sortSongs(it, songsOrder) }

    /** [medleys] filtrado por [medleysQuery] y ordenado por [medleysOrder]. */
    val visibleMedleys: List<MedleySummary>
        get() = medleys
            .filter { it.title.matches(medleysQuery) }
            .let { sortMedleys(it, medleysOrder) }

    /** [events] filtrado por [eventsQuery] y ordenado por [eventsOrder]. */
    val visibleEvents: List<EventSummary>
        get() = events
            .filter { it.title.matches(eventsQuery) }
            .let { sortEvents(it, eventsOrder) }

    /**
     * Hay Canciones, pero ninguna coincide con [songsQuery] — distinto de
     * [isEmpty] (no hay nada en ninguna sección). Por sección: filtrar una no
     * afecta a las otras.
     */
    val hasSongsButNoMatches: Boolean get() = hasSongs && visibleSongs.isEmpty()

    /** Ver [hasSongsButNoMatches] — igual para los Medleys. */
    val hasMedleysButNoMatches: Boolean get() = hasMedleys && visibleMedleys.isEmpty()

    /** Ver [hasSongsButNoMatches] — igual para los Eventos. */
    val hasEventsButNoMatches: Boolean get() = hasEvents && visibleEvents.isEmpty()
}
