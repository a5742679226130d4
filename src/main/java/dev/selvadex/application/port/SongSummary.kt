package dev.selvadex.application.port

import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.SectionKind

/** Fila de catálogo: lo mínimo para listar una canción sin cargar su contenido. */
data class SongSummary(
    val id: SongId,
    val title: String,
    val sectionCount: Int,
    val isExecutable: Boolean,
    val baseTempo: Int?,
    val baseKey: String?,
    /** Kinds de las secciones, en orden. */
    val sectionKinds: List<SectionKind> = emptyList(),
)
