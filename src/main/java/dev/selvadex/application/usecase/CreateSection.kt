/*
 * Builds one Section from caller input without storing it: execute checks the measure count, draws
 * a fresh id from the IdGenerator, wraps the count in Duration.Measured and copies every other
 * input field unchanged.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator

/**
 * Crear una [Section] con su duración. La duración se fija aquí (es
 * obligatoria); una seccion sin duracion no se permite. Devuelve la seccion.
 */
class CreateSection(
    private val idGenerator: IdGenerator,
) {

    /**
     * Every field except name and measures has a default, so a caller can pass just those two;
     * measures has no default and must always be given.
     */
    data class Input(
        val name: String,
        val kind: SectionKind = SectionKind.VERSE,
        val measures: Int,                        // A-D2: obligatorio
        val structure: MeasureStructure = MeasureStructure(),
        val repeat: RepeatSpec = RepeatSpec.NONE,
        val chords: List<ChordEvent> = emptyList(),
        val cues: List<Cue> = emptyList(),
        val tempoOverride: Tempo? = null,
        val keyOverride: Key? = null,
        val customLabel: String? = null,
    )

    fun execute(input: Input): Section {
        /**
         * Zero and negative counts throw IllegalArgumentException before any id is drawn, so a
         * rejected call uses no id; measures = 0 fails, measures = 1 passes.
         */
        require(input.measures >= 1) { "Una seccion necesita duracion: ${input.measures}" }
        return Section(
            id = SectionId(idGenerator.newId()),
            kind = input.kind,
            name = input.name,
            duration = Duration.Measured(input.measures),
            structure = input.structure,
            repeat = input.repeat,
            chords = input.chords,
            cues = input.cues,
            tempoOverride = input.tempoOverride,
            keyOverride = input.keyOverride,
            customLabel = input.customLabel,
        )
    }
}
