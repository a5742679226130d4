package dev.selvadex.domain.validation

/**
 * El resultado de pedirle algo al dominio: una operación **puede salir bien o puede ser
 * rechazada por reglas**, y ambos casos son **valores de primera clase**, no errores.
 *
 * Es deliberadamente la **misma idea** que un `Either` o un `Result` que distingue fallo
 * esperado: éxito con un valor, o rechazo con la validación. La diferencia importante frente a
 * `Result<T>` (excepciones): un **rechazo no lanza nada**; es un caso más, esperado y
 * modelado, que convive en la misma cadena que el éxito.
 *
 * Hay camino lineal vía [dev.selvadex.domain.validation.map] y [dev.selvadex.domain.validation.onSuccess]
 * (ver `Validation.kt`) y acceso por estado vía [isSuccess]/[getOrNull].
 */
sealed interface DomainOutcome<out T> {

    /** La operación se completó y produjo [value]. */
    data class Success<out T>(val value: T) : DomainOutcome<T>

    /**
     * La operación fue **rechazada por reglas**: [validation] trae los problemas (códigos
     * estables + mensajes humanos), para que la UI decida feedback, loguee o cuente códigos.
     *
     * Lleva **al menos un problema**: un rechazo sin motivo es un estado inválido por diseño.
     */
    data class Rejected(val validation: ValidationResult) : DomainOutcome<Nothing> {
        /**
         * Checked at construction, so every Rejected carries a reason; passing
         * ValidationResult.VALID throws IllegalArgumentException.
         */
        init {
            require(validation.hasIssues) {
                "Un Rejected debe llevar al menos un problema"
            }
        }
    }

    /** El valor si fue [Success], o `null` si fue [Rejected]. */
    fun getOrNull(): T? = (this as? Success)?.value

    /**
     * Rejected is the only other case of the sealed interface, so false always means Rejected.
     */
    val isSuccess: Boolean get() = this is Success
}
