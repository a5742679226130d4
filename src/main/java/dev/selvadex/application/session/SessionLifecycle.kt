package dev.selvadex.application.session

/**
 * Estado de la sesión compartida.
 */
enum class SessionLifecycle {
    CREATED,
    DISCOVERABLE,
    JOINING,
    READY,
    RUNNING,
    PAUSED,
    DEGRADED,
    ENDED;

    /**
     * Every state except ENDED is active, including PAUSED and DEGRADED.
     */
    val isActive: Boolean get() = this != ENDED

    /** Estados en los que se permite la música. */
    val allowsMusic: Boolean get() = this == RUNNING || this == DEGRADED
}
