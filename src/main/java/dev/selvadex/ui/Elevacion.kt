package dev.selvadex.ui

/** Nivel de elevación de una superficie. */
enum class Elevacion { APOYADA, FLOTANTE, INTERRUPTORA }
