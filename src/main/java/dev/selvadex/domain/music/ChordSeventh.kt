package dev.selvadex.domain.music

/** Séptima del acorde. Solo puede haber una. */
enum class ChordSeventh(
    val suffix: String,
    val label: String,
    val readAliases: List<String>,
) {
    /**
     * NONE has no aliases, so the parser never reads it from text.
     */
    NONE("", "Sin septima", emptyList()),
    MINOR("7", "Septima menor", listOf("7")),
    MAJOR("maj7", "Septima mayor", listOf("maj7", "M7")),
}
