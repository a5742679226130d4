package dev.selvadex.domain.music

/**
 * Indica de qué nivel proviene una tonalidad: canción, sección, segmento, medley,
 * item de evento u override en vivo.
 */
@JvmInline
value class KeyOrigin private constructor(val value: String) {
    override fun toString(): String = value

    /**
     * The private constructor limits values to these six. toString returns the raw [value] string.
     */
    companion object {
        val SONG = KeyOrigin("song")
        val SECTION = KeyOrigin("section")
        val SEGMENT = KeyOrigin("segment")
        val MEDLEY = KeyOrigin("medley")
        val EVENT_ITEM = KeyOrigin("event_item")
        val LIVE_OVERRIDE = KeyOrigin("live_override")
    }
}
