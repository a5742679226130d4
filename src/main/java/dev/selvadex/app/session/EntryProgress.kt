/*
 * Immutable snapshot of three independent flags: accepted, verified and ready.
 */
package dev.selvadex.app.session

data class EntryProgress(
    val accepted: Boolean,
    val verified: Boolean,
    val ready: Boolean,
)
