/*
 * Gives every index a null content type.
 */
package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveSectionSpan

class TipoDeTramo(
    private val items: List<LiveSectionSpan>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes throw here.
        items[index]
        return null
    }
}
