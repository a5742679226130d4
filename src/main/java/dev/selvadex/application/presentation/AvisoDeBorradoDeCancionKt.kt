@file:JvmName("AvisoDeBorradoDeCancionKt")

package dev.selvadex.application.presentation

import dev.selvadex.application.usecase.SongDeletionImpact
import dev.selvadex.application.usecase.SongUsage

/**
 * El aviso de borrado según el uso de la canción. Si se usa y puede quitarse de sus popurrís,
 * ofrece quitarla y borrarla en una sola pasada; si no, explica qué impide borrarla.
 *
 * Un [impacto] nulo no autoriza a borrar una canción con referencias.
 */
fun avisoDeBorradoDeCancion(
    titulo: String,
    impacto: SongDeletionImpact?,
    /** ¿La canción tiene referencias? Por omisión se deduce del [impacto]. */
    hayReferencias: Boolean = impacto?.isUsed == true || impacto?.unresolvedMedleys?.isNotEmpty() == true,
    /** Los motivos en prosa, para cuando el impacto no los detalla. */
    etiquetasDeReferencia: List<String> = emptyList(),
): AvisoDeBorradoDeCancion {
    // A null impact counts as not removable, so a referenced song with no impact is never
    // deletable.
    val borrablePorimpacto = impacto?.canRemoveFromMedleys == true
    val salvable = hayReferencias && borrablePorimpacto

    // Only references that can't be removed change the heading; every deletable case shares the
    // same one.
    val encabezado = when {
        !hayReferencias -> "¿Eliminar la canción?"
        !borrablePorimpacto -> "No se puede eliminar"
        else -> "¿Eliminar la canción?"
    }
    // Order matters: medleys left empty win over concerts, and the last branch also covers a null
    // impact.
    val detalle = when {
        // Sin referencias: borrado directo.
        !hayReferencias ->
            "Se elimina «$titulo» de este dispositivo. No se puede deshacer."

        // Se puede quitar de los popurrís que la usan y borrar.
        salvable -> {
            // The !! holds because salvable needs canRemoveFromMedleys to be true, which needs a
            // non-null impact.
            val popurrisAfectados = impacto!!.medleys.joinToString(", ") { "el popurrí «${it.title}»" }
            "«$titulo» se está usando en $popurrisAfectados. Si sigues, se quitará de " +
                "${if (impacto.medleys.size == 1) "ese popurrí" else "esos popurrís"} y se eliminará la canción. " +
                "Los popurrís se quedan con sus demás piezas. No se puede deshacer."
        }

        // Algún popurrí se quedaría vacío.
        impacto != null && impacto.medleysLeftEmpty.isNotEmpty() -> {
            val quellos = impacto.medleysLeftEmpty.joinToString(", ") { "el popurrí «${it.title}»" }
            "«$titulo» es la única pieza de $quellos. Elimina ese popurrí, o ponle otra canción, y vuelve a intentarlo."
        }

        // Está en algún concierto.
        impacto?.events?.isNotEmpty() == true -> {
            val quellos = impacto.events.joinToString(", ") { "el concierto «${it.title}»" }
            "«$titulo» está en $quellos. Quítala del concierto y vuelve a intentarlo: un concierto con un tema que no suena falla en directo."
        }

        // Uso sin detalle del impacto: se listan los motivos recibidos.
        else -> "No se puede eliminar: se está usando en ${etiquetasDeReferencia.joinToString(", ")}."
    }
    // The button is destructive exactly when it deletes; quitaDePopurris follows the impact even
    // without references.
    return AvisoDeBorradoDeCancion(
        encabezado,
        detalle,
        when {
            !hayReferencias -> "Eliminar"
            salvable -> "Quitar de los popurrís y eliminar"
            else -> "Entendido"
        },
        permiteBorrar = !hayReferencias || salvable,
        quitaDePopurris = borrablePorimpacto,
        esPeligroso = !hayReferencias || salvable,
    )
}
