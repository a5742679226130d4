package dev.selvadex.application.presentation

import dev.selvadex.domain.music.ChordEvent

/** How chords fit the chord grid. */
sealed interface RejillaDeAcordes {

    /** The bars that hold chords. */
    data class CompasesConAcordes(val compases: List<Int>) : RejillaDeAcordes

    /** Too many chords piled on one bar: the bar and how many chords it holds. */
    data class AcordesAmontonados(val compas: Int, val cuantos: Int) : RejillaDeAcordes

    /** The chords fit the grid. */
    data class Cabe(val chords: List<ChordEvent>) : RejillaDeAcordes
}
