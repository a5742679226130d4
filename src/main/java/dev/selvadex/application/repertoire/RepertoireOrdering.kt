package dev.selvadex.application.repertoire

import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary

/** Ordena (o no) el medley según [order]. [MedleyOrder.TITLE] conserva el orden que entrega el repositorio. */
fun sortMedleys(medleys: List<MedleySummary>, order: MedleyOrder): List<MedleySummary> =
    when (order) {
        // Returns the given list itself, unsorted.
        MedleyOrder.TITLE -> medleys
        // Executable first (0 sorts before 1), then lowercased title; sortedWith is stable, so
        // equal titles keep repository order.
        MedleyOrder.STATE -> medleys.sortedWith(
            compareBy({ if (it.isExecutable) 0 else 1 }, { it.title.lowercase() }),
        )
    }

/**
 * Ordena (o no) la programación según [order]. [EventOrder.TITLE] conserva el orden que entrega
 * el repositorio. [EventOrder.STATE] pone primero lo ejecutable y manda al final a los eventos
 * a medias.
 */
fun sortEvents(events: List<EventSummary>, order: EventOrder): List<EventSummary> =
    when (order) {
        // TITLE returns the input list itself; STATE follows the medley rule.
        EventOrder.TITLE -> events
        EventOrder.STATE -> events.sortedWith(
            compareBy({ if (it.isExecutable) 0 else 1 }, { it.title.lowercase() }),
        )
    }
