/*
 * Records where local execution stands (item, optional section, measure) with its playback state,
 * and checks that position against an execution snapshot.
 */
package dev.selvadex.application.live

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.timing.clock.PlaybackState

data class LocalExecutionState(
    val itemIndex: Int,
    val sectionId: SectionId?,
    val measureIndex: Int,
    val playback: PlaybackState,
) {
    /**
     * Item and measure must be equal; the section is compared only when the snapshot has one, so a
     * null snapshot section matches any local section, and playback is never compared.
     */
    fun matches(snapshot: ExecutionSnapshot): Boolean =
        itemIndex == snapshot.itemIndex &&
            measureIndex == snapshot.measureIndex &&
            (snapshot.sectionId == null || sectionId == snapshot.sectionId)
}
