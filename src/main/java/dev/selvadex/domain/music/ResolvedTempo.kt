package dev.selvadex.domain.music

/** Ver [ResolvedKey]: misma idea, dominio Tempo. */
data class ResolvedTempo(
    val tempo: Tempo,
    val origin: TempoOrigin,
)
