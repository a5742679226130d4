package dev.selvadex.application.usecase

import dev.selvadex.application.port.ObyRootKind

/**
 * El plan completo del recurso: tabla decisión-por-entidad y los avisos
 * asociados.
 */
data class ObyImportPlan(
    /** Tipo de la raíz del recurso. */
    val rootKind: ObyRootKind,
    /** Etiqueta de la tabla. */
    val rootTitle: String,
    /** Política de duplicados aplicada. */
    val policy: DuplicatePolicy,
    /** Una fila por entidad. */
    val items: List<ObyPlanItem>,
    /** Avisos de degradación conocidos. */
    val avisos: List<String>,
) {
    /** Mapa id-del-.oby → id-local, derivado de los items. */
    val idMap: Map<String, String> = items.associate { it.sourceId to it.localId }

    /**
     * Scans all items on every call; the getters below cache nothing.
     */
    fun count(kind: ObyEntityKind): Int = items.count { it.kind == kind }
    fun count(decision: ObyEntityDecision): Int = items.count { it.decision == decision }

    /**
     * Kind counts add up to items.size, and so do decision counts, because every item carries
     * exactly one of each.
     */
    val songCount: Int get() = count(ObyEntityKind.SONG)
    val medleyCount: Int get() = count(ObyEntityKind.MEDLEY)
    val concertCount: Int get() = count(ObyEntityKind.CONCERT)
    /**
     * isNoOp reads these, so an empty plan is a no-op.
     */
    val newCount: Int get() = count(ObyEntityDecision.NEW)
    val identicalCount: Int get() = count(ObyEntityDecision.IDENTICAL)
    val conflictCount: Int get() = count(ObyEntityDecision.CONFLICT)

    /**
     * No-op: no hay entidades nuevas y, o no hay conflictos, o la política
     * KEEP_LOCAL los conserva locales.
     */
    val isNoOp: Boolean
        get() = newCount == 0 &&
            (conflictCount == 0 || policy == DuplicatePolicy.KEEP_LOCAL)
}
