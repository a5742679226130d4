/*
 * Holds one event row together with a list of event item rows, module-internal.
 */
package dev.selvadex.data.mapper

import dev.selvadex.data.entity.EventItemRow
import dev.selvadex.data.entity.EventRow

internal data class EventBundle(
    val event: EventRow,
    val items: List<EventItemRow>,
)
