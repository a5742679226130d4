/*
 * Carries one upcoming entry's title, optional section kind and whether it is the current one.
 */
package dev.selvadex.application.live

import dev.selvadex.domain.music.SectionKind

data class LiveUpcoming(
    val title: String,
    val kind: SectionKind?,
    val isCurrent: Boolean,
)
