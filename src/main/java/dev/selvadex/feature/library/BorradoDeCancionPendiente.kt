package dev.selvadex.feature.library

import dev.selvadex.application.usecase.SongDeletionImpact
import dev.selvadex.domain.identity.SongId

/**
 * Lo que se está borrando: la canción y, cuando está calculado, el impacto
 * del borrado.
 */
data class BorradoDeCancionPendiente(
    val songId: SongId,
    val titulo: String,
    /** El conteo todavía no volvió del store. */
    val calculando: Boolean = true,
    val impacto: SongDeletionImpact? = null,
)
