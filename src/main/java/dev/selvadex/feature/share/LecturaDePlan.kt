package dev.selvadex.feature.share

/**
 * Lo que sale de leer y planificar el contenido de un `.oby`: no se pudo leer, apunta a elementos
 * que no trae, o está listo para previsualizarlo y confirmarlo.
 */
sealed interface LecturaDePlan {

    /** El archivo no se pudo decodificar; [mensaje] dice por qué. */
    data class NoLegible(val mensaje: String) : LecturaDePlan

    /** El paquete apunta a elementos que no trae; [faltantes] los nombra. */
    data class Incoherente(val faltantes: List<String>) : LecturaDePlan

    /** Se pudo planificar: [previsualizacion] es lo que el usuario confirma. */
    data class Listo(val previsualizacion: PrevisualizacionDeImportacion) : LecturaDePlan
}
