package dev.selvadex.application.port

/** An audio clip. A clip with a blank `path` is not usable. */
data class AudioSample(
    val id: String,
    val path: String,
    val durationMs: Long? = null,
) {
    /**
     * Whitespace-only paths count as blank, so such clips are unusable too.
     */
    val isUsable: Boolean get() = path.isNotBlank()
}
