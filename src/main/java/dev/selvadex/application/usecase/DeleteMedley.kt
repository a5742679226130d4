/*
 * Deletes a medley only when no event references it. Otherwise it returns Rejected with a single
 * ReferencedEntity issue that carries the medley id and the describe() text of the referencing
 * events, and the repository is not touched.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.ReferenceIndexPort
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

class DeleteMedley(
    private val medleys: MedleyRepository,
    private val references: ReferenceIndexPort,
) {
    suspend fun execute(medleyId: MedleyId): DomainOutcome<Unit> {
        val referencingEvents = references.referencingMedley(medleyId)
        // The reference lookup runs before the delete, so a medley that any event still uses is
        // never removed; an empty list is the only path that reaches delete.
        if (referencingEvents.isNotEmpty()) {
            return DomainOutcome.Rejected(
                ValidationResult.of(
                    listOf(
                        ValidationIssue.ReferencedEntity(
                            entityId = medleyId.value,
                            referencedBy = referencingEvents.describe(),
                        )
                    )
                )
            )
        }
        medleys.delete(medleyId)
        return DomainOutcome.Success(Unit)
    }
}
