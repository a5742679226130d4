package dev.selvadex.application.live

/**
 * Posición que el transporte recorre en la rejilla de MTU: dónde está el click
 * y cómo lo sirve el motor.
 */
data class PosicionRecorrida(
    /** Índice absoluto de la MTU en el flujo reproducido. */
    val absoluteMtu: Int,
    /** Si esta posición abre un compás. */
    val esApertura: Boolean,
    val unidadEnLaMtu: Int,
    val unidadEnElCompas: Int,
    /** Ubicación de la MTU dentro de su compás. */
    val mtuInMeasure: Int,
    /** Índice absoluto del compás. */
    val measureIndex: Int,
    val accent: String,
    val desplazamiento: Int,
    val atNanos: Long,
    /** Qué hizo el motor con este evento; "NONE" por defecto. */
    val decision: String = "NONE",
    val ahora: Long = 0L,
    /** Origen de la pasada. */
    val origenDeLaPasada: Long = 0L,
)
