package dev.selvadex.audio

/**
 * Evento de click ubicado dentro de un bloque de audio.
 */
internal class EventoEnBloque(
    val atNanos: Long,
    val offsetEnMuestras: Int,
    val pico: Float,
    val muestrasYaMezcladas: Int,
)
