package dev.selvadex.domain.music

/** Tonalidad resuelta junto con el origen del que procede. */
data class ResolvedKey(
    val key: Key,
    val origin: KeyOrigin,
)
