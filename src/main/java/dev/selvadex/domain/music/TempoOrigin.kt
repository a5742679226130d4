package dev.selvadex.domain.music

/**
 * Origen de un tempo resuelto — cuál ámbito del árbol ganó la resolución.
 */
enum class TempoOrigin { LIVE_OVERRIDE, EVENT_ITEM, MEDLEY, SEGMENT, SECTION, SONG }
