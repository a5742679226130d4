package dev.selvadex.application.home

/**
 * Snapshot completo de datos para la pantalla Home.
 */
data class HomeSnapshot(
    val userName: String?,
    val sessionName: String,
    val counts: HomeRepertoireCounts,
    val continuation: HomeContinuation?,
    val activity: List<HomeActivity>,
    val totalExecutions: Int,
    val executedEvents: Int,
) {
    /**
     * False when the user has only drafts.
     */
    val hasRepertoire: Boolean get() = !counts.isEmpty
    /**
     * Depends only on totalExecutions, not on executedEvents.
     */
    val hasHistory: Boolean get() = totalExecutions > 0
}
