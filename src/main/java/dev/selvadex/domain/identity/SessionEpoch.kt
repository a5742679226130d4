/*
 * Wraps a Long counter whose construction rejects negatives; next() returns a new epoch one
 * higher.
 */
package dev.selvadex.domain.identity

/** Non-negative session counter. */
@JvmInline
value class SessionEpoch(val value: Long) {
    init {
        require(value >= 0) { "SessionEpoch no puede ser negativo: $value" }
    }

    /**
     * At Long.MAX_VALUE the sum wraps negative, so the init check throws.
     */
    operator fun next(): SessionEpoch = SessionEpoch(value + 1)
}
