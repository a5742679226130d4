package dev.selvadex.network.protocol

/** Rol de sesion. */
enum class WireSessionRole {
    DIRECTOR,
    PARTICIPANT;

    /**
     * Constant names are the wire strings; "director" parses to DIRECTOR.
     */
    companion object {
        /** Null si [value] no es un rol conocido; ignora mayusculas. */
        fun parse(value: String): WireSessionRole? =
            entries.find { it.name.equals(value, ignoreCase = true) }
    }
}
