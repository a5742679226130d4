package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveSectionSpan

// Clave de cada tramo a partir de su índice y su contenido.
class ClaveDeTramo(
    private val key: (Int, LiveSectionSpan) -> Any,
    private val items: List<LiveSectionSpan>
) : (Int) -> Any {
    /**
     * An index outside items throws; the key lambda also receives the span.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
