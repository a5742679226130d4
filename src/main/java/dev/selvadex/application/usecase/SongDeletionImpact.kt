package dev.selvadex.application.usecase

/**
 * Usage lists pair an id with a title; unresolvedMedleys holds raw ids.
 */
data class SongDeletionImpact(
    val medleys: List<SongUsage> = emptyList(),
    val events: List<SongUsage> = emptyList(),
    val medleysLeftEmpty: List<SongUsage> = emptyList(),
    val unresolvedMedleys: List<String> = emptyList(),
) {
    /**
     * A medley id that could not be loaded still counts as a use.
     */
    val isUsed: Boolean get() = medleys.isNotEmpty() || events.isNotEmpty() || unresolvedMedleys.isNotEmpty()

    /** Quitarla del medley es seguro solo si no hay eventos ni medleys sin resolver, hay medleys resueltos y ninguno se vacía. */
    val canRemoveFromMedleys: Boolean
        get() = events.isEmpty() && unresolvedMedleys.isEmpty() && medleysLeftEmpty.isEmpty() && medleys.isNotEmpty()
}
