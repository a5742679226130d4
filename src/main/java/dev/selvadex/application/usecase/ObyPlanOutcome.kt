package dev.selvadex.application.usecase

/** Resultado de la planificación: un plan listo o las referencias que faltan. */
sealed interface ObyPlanOutcome {
    /** Todas las referencias resueltas; listo para ejecutar. */
    data class Ready(val plan: ObyImportPlan) : ObyPlanOutcome

    /** Alguna referencia no se pudo resolver. */
    data class Unresolved(val faltantes: List<String>) : ObyPlanOutcome
}
