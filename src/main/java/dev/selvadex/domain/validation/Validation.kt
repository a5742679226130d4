package dev.selvadex.domain.validation

// ============================================================================
// Operadores lineales sobre DomainOutcome
// ============================================================================
//
// Extensiones (no métodos de miembro): no tocan el contrato, ni el `sealed`, ni ningún
// sitio que instancie o matchee `DomainOutcome`. Se encadenan igual que `Result.map`:
//
//     op()
//         .map { cosa -> f(cosa) }
//         .onSuccess { cosa -> guardar(cosa) }
//         .onRejected { v -> mostrar(v.issues) }
//
// en vez de un `when` manual.

/**
 * Si tuvo éxito, transforma el 'value' con [transform]; si fue rechazado, deja la
 * validación intacta (cortocircuito: no aplica [transform]).
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> DomainOutcome<T>.map(transform: (T) -> R): DomainOutcome<R> = when (this) {
    is DomainOutcome.Success -> DomainOutcome.Success(transform(value))
    is DomainOutcome.Rejected -> this as DomainOutcome<R>
}

/** Ejecuta [action] con el valor si fue éxito, y deja el outcome intacto (para encadenar). */
fun <T> DomainOutcome<T>.onSuccess(action: (T) -> Unit): DomainOutcome<T> {
    // The action runs before returning, so side effects happen in chain order, and this same
    // instance is passed on.
    if (this is DomainOutcome.Success) action(value)
    return this
}

/**
 * Ejecuta [action] con la [ValidationResult] si fue rechazado, y deja el outcome intacto
 * (para encadenar). Simétrico a [onSuccess]: el estado fallido tiene su propio hook.
 */
fun <T> DomainOutcome<T>.onRejected(action: (ValidationResult) -> Unit): DomainOutcome<T> {
    // Mirrors onSuccess: the action runs only for Rejected and this same outcome is returned, so
    // onSuccess and onRejected can be chained in either order.
    if (this is DomainOutcome.Rejected) action(validation)
    return this
}
