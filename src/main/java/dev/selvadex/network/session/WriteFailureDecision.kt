package dev.selvadex.network.session

/**
 * La decisión ante un fallo de escritura.
 */
enum class WriteFailureDecision {

    /**
     * Todavía no se cumplió la racha: se reintenta.
     */
    REINTENTAR,

    /**
     * La racha se cumplió: el músico se da por perdido.
     */
    PERDER_MUSICO,
}
