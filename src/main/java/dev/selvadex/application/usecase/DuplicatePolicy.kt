package dev.selvadex.application.usecase

/**
 * Política ante la colisión de identidad con las criaturas que llegan en un paquete.
 */
enum class DuplicatePolicy {
    /**
     * When an identity collides, the local creature is kept.
     */
    KEEP_LOCAL,

    REPLACE_LOCAL,
}
