/*
 * Describes one option: its text, glyph, action to run, and an optional destructive flag and
 * detail text.
 */
package dev.selvadex.ui

data class OpcionDeHoja(
    val texto: String,
    val glifo: Glifo,
    val accion: () -> Unit,
    val destructiva: Boolean = false,
    val detalle: String? = null,
)
