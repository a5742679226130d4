package dev.selvadex.application.port

import dev.selvadex.domain.identity.SectionId

/**
 * Resumen legible de una sección: nombre + si es abierta.
 */
data class SectionSummary(
    val id: SectionId,
    val name: String,
    val isOpen: Boolean,
)
