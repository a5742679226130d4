package dev.selvadex.feature.editor

import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.application.usecase.EventEditorGateway
import dev.selvadex.application.usecase.MedleyEditorGateway
import dev.selvadex.application.usecase.SongEditorGateway

/**
 * Dependencias del editor: los puertos de edición y el caso de uso que la UI dispara
 * ([CreateSection]), para que los ViewModels se alimenten con UNA dependencia.
 */
interface EditorDependencies {
    /**
     * ViewModels take this whole interface, so adding a member here forces every implementation to
     * change.
     */
    val songGateway: SongEditorGateway
    val medleyGateway: MedleyEditorGateway
    val eventGateway: EventEditorGateway
    val createSection: CreateSection
}
