package dev.selvadex.application.usecase

/** Una decisión sobre una entidad del recurso. */
data class ObyPlanItem(
    val kind: ObyEntityKind,
    /** id interno del .oby. */
    val sourceId: String,
    /** Nombre humano para la revisión. */
    val title: String,
    val decision: ObyEntityDecision,
    /** Con qué entidad quedará representada en la biblioteca tras ejecutar. */
    val localId: String,
)
