/*
 * Result of limitSessionName: the kept text and whether input was dropped.
 */
package dev.selvadex.app.session

data class LimitedSessionName(
    val value: String,
    val truncated: Boolean,
)
