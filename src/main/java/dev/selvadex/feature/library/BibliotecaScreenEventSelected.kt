/*
 * Handles an event selection: clears crear to null first, then passes the id's string value to
 * onAbrirConcierto.
 */
package dev.selvadex.feature.library

import androidx.compose.runtime.MutableState
import dev.selvadex.domain.identity.EventId

private class BibliotecaScreenEventSelected(
    private val onAbrirConcierto: (String) -> Unit,
    private val crear: MutableState<Int?>,
) : (EventId) -> Unit {
    override fun invoke(id: EventId) {
        crear.value = null
        onAbrirConcierto(id.value)
    }
}
