package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.MedleyId

/** A saved medley offered as an option in the editor. */
data class MedleyOption(
    val id: MedleyId,
    val title: String,
    val segmentCount: Int,
    val isExecutable: Boolean,
)
