package dev.selvadex.feature.editor

import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature

/**
 * Arma una sección nueva del tipo dado, con la etiqueta por defecto de ese tipo.
 */
internal object SectionDraft {

    /**
     * The label always comes from the kind's default; measures, signature and subdivisions are
     * passed on as given.
     */
    fun create(
        createSection: CreateSection,
        kind: SectionKind,
        measures: Int,
        signature: TimeSignature,
        subdivisions: Int,
    ): Section = createSection.execute(
        CreateSection.Input(
            kind.defaultLabel,
            kind,
            measures,
            MeasureStructure(signature, subdivisions),
        ),
    )
}
