package dev.selvadex.app.session

/** Razón y acción respetuosas para el usuario. */
data class SessionMessage(
    val situation: String,
    val consequence: String,
    val action: String,
) {
    /** Texto plano con las tres partes separadas por un espacio. */
    val text: String
        get() = "$situation $consequence $action"
}
