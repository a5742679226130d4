package dev.selvadex.timing.timeline

import dev.selvadex.domain.validation.ValidationResult

/**
 * Resultado de compilar un Show a Timeline: la Timeline construida, o el motivo por el que no se
 * pudo construir.
 */
sealed interface TimelineBuildResult {

    data class Built(val timeline: Timeline) : TimelineBuildResult

    /** No se pudo compilar; [validation] explica por qué. */
    data class Impossible(val validation: ValidationResult) : TimelineBuildResult

    /**
     * Returns null for Impossible; the validation is reachable only by matching the Impossible
     * case.
     */
    fun timelineOrNull(): Timeline? = (this as? Built)?.timeline

    val isBuilt: Boolean get() = this is Built
}
