/*
 * Records whether audio played; skipped results carry a reason, played ones none.
 */
package dev.selvadex.application.port

data class AudioOutcome(val played: Boolean, val reason: String = "") {
    companion object {
        val PLAYED = AudioOutcome(true)

        fun skipped(reason: String) = AudioOutcome(false, reason)
    }
}
