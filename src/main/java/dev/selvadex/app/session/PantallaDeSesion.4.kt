package dev.selvadex.app.session

import dev.selvadex.ui.Glifo
import dev.selvadex.ui.OpcionDeHoja

/** El recuento de músicos, o el de las solicitudes pendientes si las hay. */
private fun textoDeMusicos(estado: SessionUiState): String = when {
    // Las solicitudes pendientes van antes que el recuento de músicos.
    estado.pending.isNotEmpty() ->
        if (estado.pending.size == 1) "1 solicitud pendiente"
        else "${estado.pending.size} solicitudes pendientes"
    // Reached only when nothing is pending, so pending requests win even in an empty session.
    estado.participants.isEmpty() -> "Nadie ha entrado todavía"
    estado.participants.size == 1 -> "1 músico"
    else -> "${estado.participants.size} músicos"
}

/** El detalle de la sesión: cuántos de los músicos están listos para tocar. */
private fun detalleDeLaSesion(estado: SessionUiState): String {
    val total = estado.participants.size
    // With no participants the ready count would read "0 de 0", so a hint about finding the
    // session on the network is shown instead and readyCount is not read.
    if (total == 0) {
        return "Todavía no ha entrado nadie. Los demás encontrarán esta sesión buscando en la red."
    }
    return "${estado.readyCount} de $total listos para tocar"
}

// === Los controles que ve cada uno, tal como se llaman en la hoja ===

/** Las opciones de la hoja de la sesión: las del director o la del músico. */
private fun opcionesDeLaSesion(
    director: Boolean,
    alPedir: (Peticion) -> Unit,
): List<OpcionDeHoja> = if (director) {
    // Cutting the links and ending the session are flagged dangerous; announcing is not.
    listOf(
        OpcionDeHoja(
            texto = "Anunciar el estado",
            glifo = Glifo.SIGUIENTE,
            alElegir = { alPedir(Peticion.ANUNCIAR) },
            subtitulo = "Los músicos reciben en qué punto va la sesión",
        ),
        OpcionDeHoja(
            texto = "Cortar los enlaces",
            glifo = Glifo.RED,
            alElegir = { alPedir(Peticion.CORTAR) },
            peligrosa = true,
            subtitulo = "La música sigue sonando en todos los aparatos",
        ),
        OpcionDeHoja(
            texto = "Terminar la sesión",
            glifo = Glifo.ALTO,
            alElegir = { alPedir(Peticion.TERMINAR) },
            peligrosa = true,
            subtitulo = "Se avisa a todos los músicos",
        ),
    )
} else {
    // Anyone who is not the director gets only the option to leave.
    listOf(
        OpcionDeHoja(
            texto = "Salir de la sesión",
            glifo = Glifo.ATRAS,
            alElegir = { alPedir(Peticion.SALIR) },
            subtitulo = "Dejas de recibir las órdenes del director",
        ),
    )
}
