package dev.selvadex.app.session

/** Límite de caracteres del nombre de sesión. */
const val SESSION_NAME_MAX = 36
