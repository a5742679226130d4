/*
 * Enumerates four status tones, with ordinals following declaration order from NEUTRO.
 */
package dev.selvadex.ui

enum class TonoDeEstado {
    NEUTRO,
    BIEN,
    BORRADOR,
    PROBLEMA,
}
