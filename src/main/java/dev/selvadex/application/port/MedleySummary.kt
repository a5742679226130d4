package dev.selvadex.application.port

import dev.selvadex.domain.identity.MedleyId

/**
 * Listing summary of a medley: it holds only the segment count, not the segments.
 */
public data class MedleySummary(
    val id: MedleyId,
    val title: String,
    val segmentCount: Int,
    val isExecutable: Boolean,
    /**
     * Campo pasivo de presentación. Puede venir vacío.
     */
    val sources: List<String?> = emptyList(),
)
