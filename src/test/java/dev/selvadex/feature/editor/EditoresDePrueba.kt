/*
 * Shared fixtures for the editor view-model tests. DependenciasDePrueba wires both the editor and
 * the event dependencies over one fresh database, and esperar polls until asynchronous state
 * settles. Tests add data through the exposed repositories, build a view model from the same
 * instance and close db when done.
 */
package dev.selvadex.feature.editor

import android.os.Looper
import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.application.usecase.EventEditorGateway
import dev.selvadex.application.usecase.MedleyEditorGateway
import dev.selvadex.application.usecase.SongEditorGateway
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.adapters.UuidIdGenerator
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomReferenceIndex
import dev.selvadex.data.repository.RoomRepertoireQuery
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.repository.RoomTimingContent
import dev.selvadex.feature.events.EventDependencies
import org.robolectric.Shadows.shadowOf

/** Las dependencias de los editores cableadas como en AppContainer, sobre su base de datos. */
internal class DependenciasDePrueba : EditorDependencies, EventDependencies {
    /**
     * Each instance opens its own database, and the test that creates it must close db.
     */
    val db = abrirObyDatabase()
    val songs = RoomSongRepository(db)
    val medleys = RoomMedleyRepository(db)
    val events = RoomEventRepository(db)
    private val ids = UuidIdGenerator()
    private val query = RoomRepertoireQuery(db)

    /**
     * The song gateway gets the same set of collaborators that DeleteSong takes: reference index,
     * medley and event repositories, and a transaction scope.
     */
    override val songGateway = SongEditorGateway(songs, RoomReferenceIndex(db), ids, medleys, events, RoomTransactionScope(db))
    /**
     * Of the three gateways, only the medley gateway also gets RoomTimingContent, beside the
     * repertoire query.
     */
    override val medleyGateway = MedleyEditorGateway(medleys, query, ids, RoomTimingContent(db))
    override val eventGateway = EventEditorGateway(events, query, ids)
    override val createSection = CreateSection(ids)
}

/** Deja correr el hilo principal hasta que [valor] dé algo: las lecturas de Room vuelven por él. */
internal fun <T : Any> esperar(valor: () -> T?): T {
    // Up to 500 rounds with a 10 ms sleep each, about five seconds of waiting before the
    // AssertionError.
    repeat(500) {
        // Running the queued main-looper tasks lets results posted back to the main thread arrive
        // before valor is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The return inside repeat leaves esperar itself, because repeat is inline.
        valor()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("El editor no llegó al estado esperado")
}
