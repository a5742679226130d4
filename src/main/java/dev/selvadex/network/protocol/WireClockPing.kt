package dev.selvadex.network.protocol

/** Peticion de sincronizacion de reloj. */
data class WireClockPing(
    //marca de tiempo T1 en nanos
    val t1: Long
)
