package dev.selvadex.network.protocol

// ------------------------------------------------------------------
// Estado de conexion
// ------------------------------------------------------------------

/**
 * Estados de la conexion.
 */
enum class ConnectionState {
    /** Sin actividad de conexion. */
    IDLE,

    /** Buscando el servidor. */
    DISCOVERING,

    /** Canal sano: hay comunicacion reciente. */
    CONNECTED,

    /** Hubo silencio prolongado; el canal puede estar muerto. */
    DEGRADED,

    /** Sin conexion. */
    DISCONNECTED,

    /** Intentando restablecer el canal. */
    RECONNECTING,
}
