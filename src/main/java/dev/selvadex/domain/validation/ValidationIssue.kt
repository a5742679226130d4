/*
 * Describes validation problems found in songs, medleys and events, and deletes blocked by
 * references, as immutable values. Each variant carries the ids needed to locate the problem plus
 * a fixed code string whose prefix names the domain it belongs to. Callers can branch on the
 * variant type or read only the code.
 */
package dev.selvadex.domain.validation

sealed interface ValidationIssue {
    /**
     * Each nested variant sets a distinct literal, so the code alone identifies the kind of issue.
     */
    val code: String

    data class MissingSections(val songId: String) : ValidationIssue {
        /**
         * Declared in the class body rather than the constructor, so the data class's equals,
         * hashCode and toString ignore it and compare only the ids.
         */
        override val code = "song.missing_sections"
    }

    /**
     * Pairs mtuInMeasure with mtuPerMeasure so a reader sees both the chord's offset and the
     * measure length, for example 5 against 4.
     */
    data class ChordOutsideMeasure(
        val songId: String,
        val sectionId: String,
        val chordIndex: Int,
        val mtuInMeasure: Int,
        val mtuPerMeasure: Int,
    ) : ValidationIssue {
        override val code = "song.chord_outside_measure"
    }

    /**
     * measureCount is the section length the chord falls outside of.
     */
    data class ChordOutsideSection(
        val songId: String,
        val sectionId: String,
        val chordIndex: Int,
        val measureCount: Int,
    ) : ValidationIssue {
        override val code = "song.chord_outside_section"
    }

    data class MissingBaseTempo(val songId: String) : ValidationIssue {
        override val code = "song.missing_base_tempo"
    }

    data class MissingSegments(val medleyId: String) : ValidationIssue {
        override val code = "medley.missing_segments"
    }

    data class InvertedSectionRange(val medleyId: String, val segmentId: String) : ValidationIssue {
        override val code = "medley.inverted_section_range"
    }

    data class OpenSectionInsideMedley(
        val medleyId: String,
        val segmentId: String,
        val sectionId: String,
    ) : ValidationIssue {
        override val code = "medley.open_section_inside"
    }

    data class UnresolvedSongReference(
        val medleyId: String,
        val segmentId: String,
        val songId: String,
    ) : ValidationIssue {
        override val code = "medley.unresolved_song"
    }

    data class UnresolvedSectionRange(
        val medleyId: String,
        val segmentId: String,
        val songId: String,
    ) : ValidationIssue {
        override val code = "medley.unresolved_section_range"
    }

    /**
     * referencedBy holds the ids of the entities that still refer to entityId.
     */
    data class ReferencedEntity(
        val entityId: String,
        val referencedBy: List<String>,
    ) : ValidationIssue {
        override val code = "reference.blocked_delete"
    }

    data class EmptyEvent(val eventId: String) : ValidationIssue {
        override val code = "event.empty"
    }

    /**
     * target is kept as a plain string and is not resolved to an entity here.
     */
    data class NonExecutableEventItem(
        val eventId: String,
        val itemId: String,
        val target: String,
    ) : ValidationIssue {
        override val code = "event.non_executable_item"
    }

    data class UnresolvedEventItem(
        val eventId: String,
        val itemId: String,
        val target: String,
    ) : ValidationIssue {
        override val code = "event.unresolved_item"
    }
}
