package dev.selvadex.application.port

/**
 * Resultado de serialización: o el valor, o una [Failure] tipada.
 */
sealed interface SerializationOutcome<out T> {
    data class Success<T>(val value: T) : SerializationOutcome<T>

    /**
     * Typed as Nothing, so one Failure fits any SerializationOutcome<T>.
     */
    data class Failure(
        val reason: SerializationFailure,
        val message: String,
        val cause: Throwable? = null,
    ) : SerializationOutcome<Nothing>

    /** El valor si es [Success]; si no, `null`. */
    fun valueOrNull(): T? = if (this is Success) value else null

    /**
     * The interface is sealed to two cases, so exactly one of these is true.
     */
    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure
}
