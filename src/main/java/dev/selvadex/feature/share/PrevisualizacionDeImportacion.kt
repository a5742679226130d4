package dev.selvadex.feature.share

import dev.selvadex.application.port.ObyRootKind

/**
 * Previsualizacion de un `.obyzip` antes de instalarlo.
 *
 * @property raiz tipo del objeto principal del paquete.
 * @property titulo titulo canonico.
 * @property conflictos ids que ya existen en la biblioteca local.
 * @property avisos textos para mostrar al usuario.
 */
data class PrevisualizacionDeImportacion(
    val raiz: ObyRootKind,
    val titulo: String,
    val canciones: Int,
    val popurris: Int,
    val conciertos: Int,
    val nuevas: Int,
    val identicas: Int,
    val conflictos: List<String>,
    val avisos: List<String>,
) {

    /** Etiqueta humana del tipo raiz (para el cuadro superior). */
    val tipo: String get() = ObyRootKind.etiqueta(raiz)

    /** `true` si el paquete trae dependencias anidadas (no es solo `Song`). */
    val traeDependencias: Boolean
        get() = when (raiz) {
            // A lone song never reports dependencies, whatever the counters hold.
            ObyRootKind.SONG -> false
            // A medley only counts songs; the medley and concert counters are ignored here.
            ObyRootKind.MEDLEY -> canciones > 0
            ObyRootKind.CONCERT -> canciones > 0 || popurris > 0
            ObyRootKind.REPERTOIRE ->
                canciones > 0 || popurris > 0 || conciertos > 0
        }

    /** `true` si hay al menos un conflicto que resolver antes de instalar. */
    val tieneConflictos: Boolean get() = conflictos.isNotEmpty()

    /**
     * Lista corta de tipos y contadores para mostrar en una fila resumen:
     * "N canciones, M popurris, K conciertos". Si todos son cero, devuelve
     * "Sin contenido".
     */
    val resumenCorto: String
        get() {
            val piezas = mutableListOf<String>()
            // The order is fixed: songs, medleys, concerts, and zero counts are left out. For
            // example, 2 songs, 0 medleys and 1 concert give two pieces joined by ", ".
            if (canciones > 0) piezas.add(plural(canciones, "canción", "canciones"))
            if (popurris > 0) piezas.add(plural(popurris, "popurrí", "popurrís"))
            if (conciertos > 0) piezas.add(plural(conciertos, "concierto", "conciertos"))
            // Reached when no counter is above zero.
            return if (piezas.isEmpty()) "Sin contenido" else piezas.joinToString(", ")
        }

}
