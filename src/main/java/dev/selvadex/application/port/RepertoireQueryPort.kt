package dev.selvadex.application.port

import dev.selvadex.domain.identity.SongId

/**
 * Lecturas derivadas del repertorio (port de aplicación). [query] filtra; `null` = sin filtro.
 */
interface RepertoireQueryPort {

    /** Una tonada por línea, con su resumen. */
    suspend fun songSummaries(query: String? = null): List<SongSummary>

    /** La estructura de cada tonada, resumida para la vista. */
    suspend fun songStructures(query: String? = null): List<SongStructureSummary>

    /** Medleys resumidos. */
    suspend fun medleySummaries(query: String? = null): List<MedleySummary>

    /** Solo los medleys ejecutables. */
    suspend fun executableMedleySummaries(): List<MedleySummary>

    /** Bolos resumidos. */
    suspend fun eventSummaries(query: String? = null): List<EventSummary>

    /** Los primeros acordes de la tonada [songId]. [limit] acota cuántos se traen. */
    suspend fun openingChords(songId: SongId, limit: Int): List<OpeningChord>
}
