/*
 * Holds one medley row together with a list of segment rows, module-internal.
 */
package dev.selvadex.data.mapper

import dev.selvadex.data.entity.MedleyRow
import dev.selvadex.data.entity.SegmentRow

internal data class MedleyBundle(
    val medley: MedleyRow,
    val segments: List<SegmentRow>,
)
