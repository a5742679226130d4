package dev.selvadex.app.session

/** Cómo actuará este dispositivo al crear una sesión. */
enum class SessionRoleChoice { NONE, DIRECTOR, PARTICIPANT }
