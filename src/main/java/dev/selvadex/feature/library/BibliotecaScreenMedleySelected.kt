/*
 * Handles a medley selection: clears crear to null first, then passes the id's string value to
 * onAbrirPopurri.
 */
package dev.selvadex.feature.library

import androidx.compose.runtime.MutableState
import dev.selvadex.domain.identity.MedleyId

private class BibliotecaScreenMedleySelected(
    private val onAbrirPopurri: (String) -> Unit,
    private val crear: MutableState<Int?>,
) : (MedleyId) -> Unit {
    override fun invoke(id: MedleyId) {
        crear.value = null
        onAbrirPopurri(id.value)
    }
}
