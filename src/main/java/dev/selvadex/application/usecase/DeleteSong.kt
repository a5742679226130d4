package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ReferenceIndexPort
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TransactionScope
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.ports.InboundReferences
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Borra un tema con integridad referencial:
 *  - **Sin referencias:** se borra y ya.
 *  - **Referenciado por un Medley:** se borra y se **quitan del Medley** todos sus
 *    segmentos que apuntan a ese tema. Adelgaza el Medley. Solo se permite
 *    con [removeFromMedleys] explícito, con repositorio de Medleys y si tras la
 *    limpieza ningún Medley queda vacío ni sin resolver (si no, se rechaza).
 *  - **Referenciado por un Evento:** se rechaza SIEMPRE.
 *
 * **Atomicidad.** La limpieza de Medleys y el borrado del tema van dentro de
 * [TransactionScope]: o todo, o nada.
 */
class DeleteSong(
    private val songs: SongRepository,
    private val references: ReferenceIndexPort,
    private val medleys: MedleyRepository? = null,
    private val events: EventRepository? = null,
    private val transaction: TransactionScope = TransactionScope.DIRECT,
) {

    /**
     * Impacto de borrar [songId], con los Medleys y los títulos de los Eventos que lo usan.
     */
    suspend fun impact(songId: SongId): SongDeletionImpact {
        val inbound = references.referencingSong(songId)
        return impact(songId, inbound)
    }

    /** Acopla los puertos (suspend) al puro [songDeletionImpact]. Los Medleys y los
     *  títulos de Evento pueden faltar (null). */
    private suspend fun impact(songId: SongId, inbound: InboundReferences): SongDeletionImpact {
        // Each Medley is loaded once and served from this map. Without a repository, every entry
        // is null.
        val medleyCache = inbound.medleys.associateWith { medleys?.byId(it) }
        // Events without a known title are left out of this map, while they still count in the
        // inbound references.
        val eventTitles = inbound.events.mapNotNull { id -> events?.titleOf(id)?.let { id to it } }.toMap()
        return songDeletionImpact(songId, inbound, { medleyCache[it] }, { eventTitles[it] })
    }

    /**
     * @param removeFromMedleys solo se permite `true` con Medleys involucrados y si tras
     *   la limpieza ninguno queda vacío ni sin resolver. Con `false` (por defecto) y
     *   Medleys involucrados, se rechaza.
     */
    suspend fun execute(songId: SongId, removeFromMedleys: Boolean = false): DomainOutcome<Unit> {
        // The references are read once, so the impact check and the rejection message describe the
        // same snapshot.
        val inbound = references.referencingSong(songId)
        val impact = impact(songId, inbound)
        if (!impact.isUsed) return borrarSinMas(songId)

        // Eventos: siempre vedado, sin negociación posible.
        if (impact.events.isNotEmpty()) return rechazoPorReferencias(songId, inbound)

        // Solo Medleys: vedado salvo opt-in explícito Y donde la limpieza no deje ningún
        // Medley vacío. Si algún Medley quedaría vacío o su contenido es desconocido,
        // lo vetamos para no dejar contenedores vacíos.
        val safe = impact.medleysLeftEmpty.isEmpty() && impact.unresolvedMedleys.isEmpty()
        // Even with the opt-in, the deletion is rejected when no Medley repository was injected,
        // since the cleanup could not run.
        if (!removeFromMedleys || medleys == null || !safe) return rechazoPorReferencias(songId, inbound)

        // Confirmado y seguro: limpia los Medleys y borra el tema, atómico.
        transaction.transactional {
            impact.medleys.forEach { usage ->
                val repo = medleys ?: return@forEach
                // A Medley that no longer exists when it is re-read inside the transaction is
                // skipped rather than failing the whole deletion.
                val medley = repo.byId(MedleyId(usage.id)) ?: return@forEach
                // Removes every segment pointing to this song, not just the first one. The earlier
                // safety check guarantees that at least one segment remains.
                val cleaned = medley.copy(segments = medley.segments.filterNot { it.source.songId == songId })
                repo.save(cleaned)
            }
            // The song is deleted last, inside the same transaction as the Medley saves.
            songs.delete(songId)
        }
        return DomainOutcome.Success(Unit)
    }

    private suspend fun borrarSinMas(songId: SongId): DomainOutcome<Unit> {
        songs.delete(songId)
        return DomainOutcome.Success(Unit)
    }

    private fun rechazoPorReferencias(songId: SongId, inbound: InboundReferences): DomainOutcome<Unit> =
        DomainOutcome.Rejected(
            ValidationResult.of(listOf(ValidationIssue.ReferencedEntity(songId.value, inbound.describe()))),
        )
}
