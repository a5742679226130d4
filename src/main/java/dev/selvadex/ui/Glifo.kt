package dev.selvadex.ui

/**
 * Catálogo cerrado de glifos.
 */
enum class Glifo {
    // Navegación.
    INICIO,
    /**
     * Declaration order sets each ordinal and the order of entries. Inserting or moving a constant
     * shifts every later ordinal, and the section comments don't affect this.
     */
    MUSICA,
    AJUSTES,
    BUSCAR,

    // Acción.
    MAS,
    MENOS,
    PUNTOS,
    ATRAS,
    CHEVRON_DERECHA,
    CHEVRON_ABAJO,
    ARRIBA,
    ABAJO,

    // Dominio musical.
    CANCION,
    POPURRI,
    CONCIERTO,
    ESTADISTICAS,
    RED,
    RED_GRUPO,

    // Transporte.
    PLAY,
    PAUSA,
    ALTO,
    REINICIAR,
    ANTERIOR,
    SIGUIENTE,

    // Herramientas de ensayo.
    METRONOMO,
    GUIAS,
    CUENTA,
    BUCLE,
    BUCLE_ENTRADA,

    // Editar.
    BORRAR,
    DUPLICAR,
    MOVER,

    // Estado.
    AYUDA,
    ADVERTENCIA,
    EXITO,
    COPIAR,
    CANDADO,
    RELOJ,
    CERRAR,
    SILENCIO,

    // Teoría musical.
    NOTA,
    TEMPO,
    TONO,
}
