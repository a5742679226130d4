package dev.selvadex.network.protocol

/** Respuesta a un WireClockPing con sus marcas de tiempo. */
data class WireClockPong(
    //T1 de la peticion.
    val t1: Long,
    val t2: Long,      //marca de tiempo T2 en nanos
    val t3: Long       //marca de tiempo T3 en nanos
)
