/*
 * Declares the ports the sharing feature needs, plus a default leerPlan that turns already-read
 * .oby text into a preview or a failure by decoding it with the codec and then planning the import
 * with KEEP_LOCAL, without writing anything.
 */
package dev.selvadex.feature.share

import dev.selvadex.application.port.ObyFileCodecPort
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.application.usecase.ObyPlanOutcome
import dev.selvadex.application.usecase.PlanObyImport
import dev.selvadex.application.usecase.DuplicatePolicy

/** Puertos que la función de compartir necesita. */
interface DependenciasDeCompartir {
    val query: RepertoireQueryPort
    val exportarOby: ExportOby
    val planificarOby: PlanObyImport
    val importarOby: ImportObyPackage
    val codecOby: ObyFileCodecPort

    /**
     * Decodifica y planifica el contenido de un `.oby` ya leído. Solo lee y planifica; no escribe
     * nada.
     */
    suspend fun leerPlan(texto: String): LecturaDePlan = when (val decode = codecOby.decode(texto)) {
        is SerializationOutcome.Success -> {
            // The decoded package is kept because the preview reads its root kind and title, not
            // only the plan.
            val paquete = decode.value
            // An Unresolved plan carries its missing references (faltantes), which become
            // Incoherente instead of a preview.
            when (val plan = planificarOby.execute(paquete, DuplicatePolicy.KEEP_LOCAL)) {
                is ObyPlanOutcome.Ready -> LecturaDePlan.Listo(previsualizacionDe(paquete, plan))
                is ObyPlanOutcome.Unresolved -> LecturaDePlan.Incoherente(plan.faltantes)
            }
        }
        is SerializationOutcome.Failure -> LecturaDePlan.NoLegible(decode.message)
    }
}
