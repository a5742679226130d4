/*
 * Lists the expressive kinds a section can have, each carrying a default display label.
 */
package dev.selvadex.domain.music

/** Tipo expresivo de la sección. */
enum class SectionKind(val defaultLabel: String) {
    INTRO("Intro"),
    VERSE("Verso"),
    PRE_CHORUS("Pre-Coro"),
    CHORUS("Coro"),
    BRIDGE("Puente"),
    INSTRUMENTAL("Instrumental"),
    SOLO("Solo"),
    OUTRO("Outro"),
    FINAL("Final"),
    /**
     * Only CUSTOM sections may have a blank name, and only they show a non-blank customLabel as
     * displayName.
     */
    CUSTOM("Seccion"),
}
