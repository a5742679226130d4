/*
 * Holds the navigation destinations as strings: fixed routes, patterns whose braces name
 * arguments, and functions that fill those patterns with concrete ids. Each builder repeats its
 * pattern's literal prefix, so a change to one must be mirrored in the other.
 */
package dev.selvadex.app

/**
 * Rutas de navegación: destinos, patrones con argumentos y constructores de
 * ruta concreta.
 */
internal object Routes {
    const val HOME = "home"
    const val FIRST_LAUNCH = "first-launch"
    const val SESSION = "session"

    const val ARG_ID = "id"
    const val ARG_SONG = "songId"
    const val ARG_SECTION = "sectionId"
    const val ARG_EVENT = "eventId"
    const val ARG_MEDLEY = "medleyId"
    const val ARG_KIND = "kind"

    const val SONGS = "songs"
    /**
     * The placeholder uses the ARG_ constant, so a screen reads its argument under that same key;
     * song("7") gives "song/7", which matches this pattern.
     */
    const val SONG_PATTERN = "song/{$ARG_SONG}"
    const val SECTION_PATTERN = "section/{$ARG_SONG}/{$ARG_SECTION}"
    const val MEDLEYS = "medleys"
    const val MEDLEY_PATTERN = "medley/{$ARG_MEDLEY}"
    const val EVENTS = "events"
    const val EVENT_PATTERN = "event/{$ARG_EVENT}"

    // --- Ensayo en vivo de un evento ---
    const val LIVE_PATTERN = "live/{$ARG_EVENT}"

    // --- Ensayo en vivo de una canción o un popurrí suelto ---
    const val LIVE_SONG_PATTERN = "live-song/{$ARG_SONG}"
    const val LIVE_MEDLEY_PATTERN = "live-medley/{$ARG_MEDLEY}"

    // --- Estadísticas ---
    const val STATISTICS = "statistics"

    // --- Ajustes ---
    const val SETTINGS = "settings"

    const val MUSIC = "music"

    // --- Compartir .oby ---
    const val SHARE = "share"

    const val SHARE_EXPORT = "share-export"
    /**
     * The kind and id values are placed into the query text as given; for example,
     * shareExport("song", "42") gives "share-export?kind=song&id=42", which this pattern matches.
     */
    const val SHARE_EXPORT_PATTERN = "share-export?$ARG_KIND={$ARG_KIND}&$ARG_ID={$ARG_ID}"
    const val SHARE_IMPORT = "share-import"

    fun song(songId: String) = "song/$songId"
    fun section(songId: String, sectionId: String) =
        "section/$songId/$sectionId"

    fun medley(medleyId: String) = "medley/$medleyId"
    fun event(eventId: String) = "event/$eventId"
    fun live(eventId: String) = "live/$eventId"
    fun liveSong(songId: String) = "live-song/$songId"
    fun liveMedley(medleyId: String) = "live-medley/$medleyId"

    fun shareExport(kind: String, id: String) =
        "share-export?$ARG_KIND=$kind&$ARG_ID=$id"
}
