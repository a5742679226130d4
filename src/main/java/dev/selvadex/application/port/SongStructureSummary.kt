package dev.selvadex.application.port

import dev.selvadex.domain.identity.SongId

/**
 * La estructura de una tonada para mostrar: sus secciones en orden. [isExecutable] indica si la
 * tonada se puede ejecutar.
 */
data class SongStructureSummary(
    val id: SongId,
    val title: String,
    val sections: List<SectionSummary>,
    val isExecutable: Boolean,
)
