/*
 * Describes a pickable song, with its sections held as separate id, name and open-flag lists.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId

/**
 * A selectable song, carrying its ordered sections.
 */
public data class SongOption(
    val id: SongId,
    val title: String,
    val sectionIds: List<SectionId>,
    val sectionNames: List<String>,
    val sectionIsOpen: List<Boolean>,
    val isExecutable: Boolean,
) {
    /**
     * Only sectionIds is checked, so the name and open-flag lists do not affect this flag.
     */
    val hasSections: Boolean get() = sectionIds.isNotEmpty()
}
