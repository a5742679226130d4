package dev.selvadex.application.port

/**
 * Límites de tamaño y de recuento de entidades para archivos `*.oby`.
 */
public object ObyLimits {
    /** 8 MiB. */
    public const val MAX_BYTES: Int = 8 * 1024 * 1024

    /**
     * The per-kind caps add up to 7000, above MAX_TOTAL_ENTITIES, so the total cap can block a
     * file on its own.
     */
    public const val MAX_SONGS: Int = 4000
    public const val MAX_MEDLEYS: Int = 2000
    public const val MAX_EVENTS: Int = 1000

    /** Tope de entidades totales. */
    public const val MAX_TOTAL_ENTITIES: Int = 6000

    /** Longitud máxima del nombre de archivo. */
    public const val MAX_FILENAME_CHARS: Int = 60
}
