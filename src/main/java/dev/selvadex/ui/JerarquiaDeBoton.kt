package dev.selvadex.ui

/** Jerarquía visual del botón. */
enum class JerarquiaDeBoton { PRINCIPAL, SECUNDARIA, TEXTO, PELIGROSA }
