package dev.selvadex.feature.editor

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId

/**
 * Los factories de los editores (canción, sección, medley). Sacarlos de
 * los Composables deja la pantalla solo pintar y permite testear este
 * armado aparte. [EditorDependencies] los alimenta (UNA dep).
 */
object EditorViewModels {

    /** Factory del editor de canción. */
    fun songEditor(deps: EditorDependencies, songId: String): ViewModelProvider.Factory =
        viewModelFactory {
            // The raw id is wrapped inside the initializer, so SongId is built when the ViewModel
            // is created, not when the factory is.
            initializer { SongEditorViewModel(deps, SongId(songId)) }
        }

    /** Factory del editor de sección. */
    fun sectionEditor(
        deps: EditorDependencies, songId: String, sectionId: String,
    ): ViewModelProvider.Factory = viewModelFactory {
        // Song id and section id are both plain strings here, so swapping them at the call site
        // still compiles.
        initializer { SectionEditorViewModel(deps, SongId(songId), SectionId(sectionId)) }
    }

    /** Factory del editor de medley. */
    fun medleyEditor(deps: EditorDependencies, medleyId: String): ViewModelProvider.Factory =
        viewModelFactory {
            // Same pattern: MedleyId is built only when the ViewModel is first requested.
            initializer { MedleyEditorViewModel(deps, MedleyId(medleyId)) }
        }
}
