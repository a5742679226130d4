package dev.selvadex.application.usecase

/** Decisión tomada sobre una entidad del recurso frente a la biblioteca. */
enum class ObyEntityDecision { NEW, IDENTICAL, CONFLICT }
