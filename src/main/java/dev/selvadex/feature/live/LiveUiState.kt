package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveState

/**
 * State of the live screen.
 */
data class LiveUiState(
    val live: LiveState? = null,
    val isLoading: Boolean = false,
    val title: String = "",
    val error: String? = null,
    /** Non-null when there is an audio warning to show. */
    val audioWarning: String? = null,
    /** Whether the metronome is enabled. */
    val metronomeEnabled: Boolean = true,
    /** Whether cues are enabled, independently of the metronome. */
    val cuesEnabled: Boolean = true,
    /** Whether the pre-count runs. A fresh [LiveUiState] starts with it on. */
    val preCountEnabled: Boolean = true,
    /** Whether the guidance bubbles show. A fresh [LiveUiState] starts true. */
    val helpEnabled: Boolean = true,
    /** The hint names the musician has dismissed. A fresh [LiveUiState] starts empty. */
    val dismissedHints: Set<String> = emptySet(),
)
