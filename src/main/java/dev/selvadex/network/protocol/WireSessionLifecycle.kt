package dev.selvadex.network.protocol

/** Fases del enlace director-invitado. */
enum class WireSessionLifecycle {
    CREATED,
    DISCOVERABLE,
    JOINING,
    READY,
    RUNNING,
    PAUSED,
    DEGRADED,
    ENDED;

    /**
     * Matching uses constant names, so renaming one changes the accepted wire string.
     */
    companion object {
        /** Null si [value] no es una fase conocida; ignora mayusculas. */
        fun parse(value: String): WireSessionLifecycle? =
            entries.find { it.name.equals(value, ignoreCase = true) }
    }
}
