package dev.selvadex.data.repository

/**
 * Exception for persistence failures. The original cause is kept.
 */
class PersistenceException(message: String, cause: Throwable? = null) : Exception(message, cause)
