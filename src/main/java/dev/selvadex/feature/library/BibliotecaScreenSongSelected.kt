/*
 * Handles a song selection: clears crear to null first, then passes the id's string value to
 * onAbrirCancion.
 */
package dev.selvadex.feature.library

import androidx.compose.runtime.MutableState
import dev.selvadex.domain.identity.SongId

private class BibliotecaScreenSongSelected(
    private val onAbrirCancion: (String) -> Unit,
    private val crear: MutableState<Int?>,
) : (SongId) -> Unit {
    override fun invoke(id: SongId) {
        crear.value = null
        onAbrirCancion(id.value)
    }
}
