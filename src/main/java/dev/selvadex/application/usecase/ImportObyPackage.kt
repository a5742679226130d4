package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ObyFileCodecPort
import dev.selvadex.application.port.ObyPackage
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.port.SongRepository
import dev.selvadex.application.port.TransactionScope

/**
 * Executes the `.oby` import process without taking any decision that belongs to the planner.
 *
 * It decodes the portable file through the codec, delegates the whole plan to
 * [PlanObyImport] and, once that succeeds, writes in pre-order (song -> medley -> concert).
 *
 * It decodes and plans **before** writing and returns [Result.Rejected] without writing
 * anything when the plan has unresolved references. Planning and writing run inside one
 * [TransactionScope], so a failure mid-write propagates out of it. [TransactionScope.DIRECT]
 * is the default.
 */
class ImportObyPackage(
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val events: EventRepository,
    private val codec: ObyFileCodecPort,
    private val planner: PlanObyImport,
    private val transaction: TransactionScope = TransactionScope.DIRECT,
) {

    suspend fun execute(
        texto: String,
        policy: DuplicatePolicy = DuplicatePolicy.KEEP_LOCAL,
    ): Result {
        // Decoding happens before the transaction opens, so unreadable text returns without
        // planning or writing anything.
        val paquete = when (val decoded = codec.decode(texto)) {
            is SerializationOutcome.Success -> decoded.value
            is SerializationOutcome.Failure -> return Result.NotReadable(decoded.reason, decoded.message)
        }

        // Planning runs in the same transaction as the writes. A Rejected plan leaves the block
        // before any save, and an exception thrown mid-write propagates out of it.
        return transaction.transactional {
            when (val outcome = planner.execute(paquete, policy)) {
                is ObyPlanOutcome.Unresolved -> Result.Rejected(outcome.faltantes)
                is ObyPlanOutcome.Ready -> Result.Imported(escribir(paquete, outcome.plan))
            }
        }
    }

    /**
     * Writes the portable items the plan decided to write, in pre-order, against the ID map.
     *
     * Iterates the package's ENTITIES (not the plan's items); medleys and concerts are saved
     * with their identity remapped through the plan's ID map (via [conIdentidadDe]). The
     * decision comes from the plan item — `NEW` writes, `IDENTICAL` doesn't — and, on
     * `CONFLICT`, the plan's policy: `REPLACE_LOCAL` writes; any other leaves local untouched.
     * If the plan has no item for the entity, it's skipped.
     */
    private suspend fun escribir(paquete: ObyPackage, plan: ObyImportPlan): Report {
        val idMap = plan.idMap
        // If two plan items share a sourceId, associateBy keeps the last one.
        val items = plan.items.associateBy { it.sourceId }
        val added = mutableListOf<String>()
        val addedMedleys = mutableListOf<String>()
        val addedConcerts = mutableListOf<String>()
        val keptLocal = mutableListOf<String>()
        val replaced = mutableListOf<String>()

        // Only NEW items land in the per-kind added lists. A replaced conflict goes to replacedIds
        // and is not counted in addedCount.
        suspend fun decidirYObrir(id: String, save: suspend () -> Unit) {
            // A package entity with no plan item is neither saved nor listed in any report list.
            val item = items[id] ?: return
            when (item.decision) {
                ObyEntityDecision.NEW -> {
                    save()
                    when (item.kind) {
                        ObyEntityKind.SONG -> added.add(id)
                        ObyEntityKind.MEDLEY -> addedMedleys.add(id)
                        ObyEntityKind.CONCERT -> addedConcerts.add(id)
                    }
                }
                ObyEntityDecision.IDENTICAL -> keptLocal.add(id)
                // A conflict is overwritten only under REPLACE_LOCAL. Every other policy leaves
                // the local entity and reports it as kept.
                ObyEntityDecision.CONFLICT -> if (plan.policy == DuplicatePolicy.REPLACE_LOCAL) {
                    save()
                    replaced.add(id)
                } else {
                    keptLocal.add(id)
                }
            }
        }

        // Songs are saved first and unchanged. Medleys and then concerts follow with identities
        // remapped through idMap, keeping the song -> medley -> concert pre-order.
        paquete.songs.forEach { song -> decidirYObrir(song.id.value) { songs.save(song) } }
        paquete.medleys.forEach { medley ->
            decidirYObrir(medley.id.value) { medleys.save(medley.conIdentidadDe(idMap)) }
        }
        paquete.events.forEach { event ->
            decidirYObrir(event.id.value) { events.save(event.conIdentidadDe(idMap)) }
        }
        // keptLocalIds mixes IDENTICAL items with conflicts left local, so conflictsKeptLocally
        // counts both.
        return Report(
            plan = plan,
            addedSongIds = added,
            addedMedleyIds = addedMedleys,
            addedConcertIds = addedConcerts,
            keptLocalIds = keptLocal,
            replacedIds = replaced,
        )
    }

    sealed interface Result {
        /**
         * The plan was written: [Report.addedSongIds] / [Report.addedMedleyIds] /
         * [Report.addedConcertIds] the portable entities that entered the local collection (NEW),
         * [Report.keptLocalIds] what already lived locally and stayed (IDENTICAL, or CONFLICT
         * without `REPLACE_LOCAL`), [Report.replacedIds] what the `.oby` rewrote in its local
         * identity (CONFLICT under `REPLACE_LOCAL`).
         */
        data class Imported(val report: Report) : Result

        /** The text couldn't be decoded as an `.oby` (reason and message from the codec). */
        data class NotReadable(val reason: SerializationFailure, val message: String) : Result

        /** The plan has unresolved references ([faltantes]); nothing was written. */
        data class Rejected(val faltantes: List<String>) : Result
    }

    /**
     * What was done, together with the [plan] it came from. The portable entities are split
     * into those that entered ([addedSongIds] / [addedMedleyIds] / [addedConcertIds]), those
     * that were left local ([keptLocalIds]) and those that were replaced ([replacedIds]).
     */
    data class Report(
        val plan: ObyImportPlan,
        val addedSongIds: List<String>,
        val addedMedleyIds: List<String>,
        val addedConcertIds: List<String>,
        val keptLocalIds: List<String>,
        val replacedIds: List<String>,
    ) {
        /** Lo añadido: canciones + medleys + conciertos. */
        val addedCount: Int
            get() = addedSongIds.size + addedMedleyIds.size + addedConcertIds.size

        /** Lo que se dejó local: idénticos y conflictos resueltos a favor de lo de casa. */
        val conflictsKeptLocally: Int get() = keptLocalIds.size
    }
}
