package dev.selvadex.app.update

/**
 * Todo lo que la pantalla de Actualizaciones necesita dibujar.
 *
 * @property versionInstalada etiqueta legible de "esta" versión, que SIEMPRE se muestra.
 * @property fase en qué punto del recorrido de una comprobación está la pantalla.
 * @property ultimaComprobacion hora a la que se comprobó por última vez.
 * @property avisoDescartado mientras siga en `true`, el aviso de la fase `Disponible`
 * no se pinta: es el criterio de «ahora no», sin persistirlo en ningún sitio.
 */
data class UpdateUiState(
    val versionInstalada: String,
    val fase: FaseDeComprobacion = FaseDeComprobacion.Inicial,
    val ultimaComprobacion: String? = null,
    val avisoDescartado: Boolean = false,
) {
    /** Si el aviso de actualización ha de pintarse: hay versión nueva y no se pidió dejarla. */
    val mostrarAviso: Boolean
        get() = fase is FaseDeComprobacion.Disponible && !avisoDescartado
}
