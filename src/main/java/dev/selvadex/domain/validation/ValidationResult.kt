package dev.selvadex.domain.validation

/**
 * El resultado de validar: la lista de [ValidationIssue] encontrados. **Vacío = válido**.
 *
 * No es un éxito/fallo escalar, sino la **colección** de todo lo que anduvo mal: así
 * el usuario ve los problemas todos de una, no uno a la vez. Se encadena con [plus]
 * (`validar(x) + validar(y)`).
 */
class ValidationResult private constructor(val issues: List<ValidationIssue>) {

    /**
     * isValid and hasIssues are exact opposites; an empty result may also come from plus, not only
     * from VALID.
     */
    val isValid: Boolean get() = issues.isEmpty()

    val hasIssues: Boolean get() = issues.isNotEmpty()

    /** Todos los [ValidationIssue.code] (útil para tests y para mapear mensajes de la UI). */
    fun codes(): Set<String> = issues.map { it.code }.toSet()

    /** Si hay un issue con ese [code]. */
    fun contains(code: String): Boolean = issues.any { it.code == code }

    /** Todos los issues que son instancia de [type]. */
    fun <T : ValidationIssue> issuesOf(type: Class<T>): List<T> =
        issues.filterIsInstance(type)

    /** Encadena dos resultados: los problemas de ambos. */
    operator fun plus(other: ValidationResult): ValidationResult =
        ValidationResult(issues + other.issues)

    /**
     * Equality compares the issue lists in order, so a + b equals b + a only when their issues
     * match position by position.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is ValidationResult && issues == other.issues)

    /**
     * Kept consistent with equals: equal issue lists give equal hashes.
     */
    override fun hashCode(): Int = issues.hashCode()

    override fun toString(): String =
        if (isValid) "ValidationResult(VALID)" else "ValidationResult(${issues.size} problemas: ${codes()})"

    /**
     * of() returns the shared VALID for an empty list and takes a toList() snapshot otherwise, so
     * later changes to a caller's mutable list do not leak in.
     */
    companion object {
        /** Válido, sin problemas. */
        val VALID = ValidationResult(emptyList())

        /** Junta los [issues]: vacío es válido, cualquier problema lo invalida. */
        fun of(issues: List<ValidationIssue>): ValidationResult =
            if (issues.isEmpty()) VALID else ValidationResult(issues.toList())
    }
}
