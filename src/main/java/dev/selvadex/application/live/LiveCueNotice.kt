package dev.selvadex.application.live

/** Texto de un aviso de cue, si quedó recortado y si tiene audio. */
data class LiveCueNotice(
    val text: String,
    val clipped: Boolean,
    val hasAudio: Boolean,
) {
    /**
     * Clipped notices get a suffix saying they were announced at the start.
     */
    val display: String get() = if (clipped) "$text (avisado al inicio)" else text
}
