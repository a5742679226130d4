package dev.selvadex.domain.music

/**
 * Como suena cada tipo de golpe del click.
 */
enum class ClickAccent {
    /**
     * Declared in order from silent to strongest accent.
     */
    NONE,      // silencio
    SUB,       // subdivisión
    PULSE,     // pulso
    DOWNBEAT,  // tiempo 1
}
