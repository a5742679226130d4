package dev.selvadex.application.presentation

/**
 * Historial de deshacer/rehacer de UNA sesión de edición.
 *
 * Inmutable a propósito: cada operación devuelve el siguiente estado.
 *
 * Genérico: sirve para cualquier tipo de estado.
 */
data class EditorHistory<T>(
    val current: T,
    val past: List<T> = emptyList(),
    val future: List<T> = emptyList(),
) {
    val canUndo: Boolean get() = past.isNotEmpty()
    val canRedo: Boolean get() = future.isNotEmpty()

    val undoDepth: Int get() = past.size
    val redoDepth: Int get() = future.size

    /**
     * Registra un cambio: el estado actual pasa al historial, que
     * conserva como mucho `MAX_STEPS` pasos.
     */
    fun commit(next: T): EditorHistory<T> = EditorHistory(
        current = next,
        past = (past + current).takeLast(MAX_STEPS),
        future = emptyList(), // hacer algo nuevo cierra el camino de "rehacer"
    )

    /** Vuelve al estado anterior. Sin historial no cambia nada. */
    fun undo(): EditorHistory<T> {
        // With an empty past this instance comes back unchanged, so current is never replaced by
        // nothing.
        if (!canUndo) return this
        return EditorHistory(
            current = past.last(),
            past = past.dropLast(1),
            future = listOf(current) + future,
        )
    }

    /** Vuelve a aplicar el estado deshecho. */
    fun redo(): EditorHistory<T> {
        // The first element of future is the state most recently undone, because undo puts current
        // at the front. Redo trims past the same way commit does, so with 50 entries already in
        // past the oldest one is dropped.
        if (!canRedo) return this
        return EditorHistory(
            current = future.first(),
            past = (past + current).takeLast(MAX_STEPS),
            future = future.drop(1),
        )
    }

    /**
     * Cambio de estado que NO cuenta como un paso: sustituye el estado
     * actual sin tocar lo que se puede deshacer o rehacer.
     */
    fun replace(next: T): EditorHistory<T> = copy(current = next)

    /**
     * Empezar desde cero con otro estado: lo que ya había pasado y
     * deshecho queda fuera.
     */
    fun reset(next: T): EditorHistory<T> = EditorHistory(current = next)

    /** Número máximo de pasos que se conservan para deshacer. */
    companion object {
        // Only past is capped. Commit clears future and undo and redo only move entries between
        // the two lists, so starting from lists within the cap, past plus future stays at or below
        // 50.
        const val MAX_STEPS = 50
    }
}
