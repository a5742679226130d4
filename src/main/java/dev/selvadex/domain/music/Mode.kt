package dev.selvadex.domain.music

/** Modo de una tonalidad. */
enum class Mode {
    /**
     * Only major and minor can be expressed as a mode.
     */
    MAJOR,
    MINOR,
}
