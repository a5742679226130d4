/*
 * Enumerates the five scope values a cue may carry.
 */
package dev.selvadex.domain.music

enum class CueScope {
    DIRECTOR,
    OCCURRENCE,
    SECTION,
    SONG_DEFAULT,
    MEDLEY_TRANSITION
}
