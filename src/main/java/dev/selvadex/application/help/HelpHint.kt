package dev.selvadex.application.help

/**
 * Un hint contextual: su id (uno de [ObyHintIds]) y el texto que se muestra.
 */
data class HelpHint(
    val id: String,
    val text: String,
)
