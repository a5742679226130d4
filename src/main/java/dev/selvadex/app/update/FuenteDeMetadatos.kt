package dev.selvadex.app.update

/**
 * Log tag; each file declares its own private copy with the same value.
 */
private const val ETIQUETA = "Actualizaciones"

/** La tarea de red de las actualizaciones: bajar la descripción publicada. */
interface FuenteDeMetadatos {
    /** El cuerpo de respuesta tal cual, o `null` ante cualquier fallo, inalcanzable, fuera de línea o demasiado grande; solo la cancelación se propaga. */
    suspend fun descargar(url: String): String?
}
