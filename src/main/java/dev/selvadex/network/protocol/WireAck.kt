package dev.selvadex.network.protocol

/**
 * Un acuse de recibo: "recibi tal mensaje, y fue (o no) aceptado".
 */
data class WireAck(
    //id del mensaje que se confirma.
    val ackedMessageId: String,
    val accepted: Boolean,
    // descripcion opcional del resultado;
    // vacio por defecto.
    val note: String = ""
)
