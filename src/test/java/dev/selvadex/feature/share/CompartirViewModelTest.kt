/*
 * Checks CompartirViewModel end to end, using two Room databases as two devices. One device
 * exports a medley or song as `.oby` text, and the other previews and then imports that text. Each
 * Dispositivo implements DependenciasDeCompartir over its own repositories, with plan, export and
 * import use cases and ObyFileCodec. analizar reads a plan into a preview without writing
 * anything, and confirmar then applies it. The last test wraps the destination in a delegate that
 * holds back one read, to show that a stale read cannot overwrite a newer preview.
 */
package dev.selvadex.feature.share

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.application.usecase.PlanObyImport
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.db.ObyDatabaseFactory
import dev.selvadex.data.db.ObyDatabase_Impl
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomRepertoireQuery
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.serialization.ObyFileCodec
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Tempo
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** A `.oby` exported on one device, previewed and imported on another, with the app's own pieces. */
@RunWith(AndroidJUnit4::class)
class CompartirViewModelTest {

    private val contexto: Context = ApplicationProvider.getApplicationContext()

    /** One device: its database and the share dependencies as AppContainer builds them. */
    private inner class Dispositivo(nombre: String) : DependenciasDeCompartir {
        // The database is named after the device, so origin and destination never share a file.
        val db: ObyDatabase = ObyDatabaseFactory.configure(
            Room.databaseBuilder<ObyDatabase>(contexto, nombre) { ObyDatabase_Impl() },
        ).build()
        val songs = RoomSongRepository(db)
        val medleys = RoomMedleyRepository(db)
        val events = RoomEventRepository(db)
        override val query = RoomRepertoireQuery(db)
        // The import use case is given this same planner, so preview and import compare incoming
        // items in the same way.
        override val planificarOby = PlanObyImport(songs, medleys, events)
        // The producer text is written into every exported file.
        override val exportarOby = ExportOby(songs, medleys, events, ObyFileCodec, producer = "SelvaDex 1.0.0")
        override val importarOby = ImportObyPackage(songs, medleys, events, ObyFileCodec, planificarOby, RoomTransactionScope(db))
        override val codecOby = ObyFileCodec
    }

    private val origen = Dispositivo("origen.db")
    private val destino = Dispositivo("destino.db")

    /**
     * Each device's database is closed after every test.
     */
    @After
    fun cerrar() {
        origen.db.close()
        destino.db.close()
    }

    /**
     * A song with one eight-measure chorus at 100 BPM and no key; the tests only need distinct ids
     * and titles.
     */
    private fun cancion(id: String, titulo: String) = Song(
        id = SongId(id),
        title = titulo,
        sections = listOf(Section(SectionId("$id-coro"), SectionKind.CHORUS, "Coro", Duration.Measured(8))),
        baseTempo = Tempo.of(100),
        baseKey = null,
    )

    /** Runs the main looper until the state meets [condicion]. */
    private fun CompartirViewModel.hasta(condicion: (CompartirViewModel.Estado) -> Boolean): CompartirViewModel.Estado {
        // Ten seconds, after which check fails with the last state.
        val limite = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val estado = state.value
            if (condicion(estado)) return estado
            check(System.currentTimeMillis() < limite) { "sharing never reached the expected state: $estado" }
            Thread.sleep(10)
        }
    }

    /**
     * analizar works asynchronously; the wait ends once the import state has left Vacio and
     * Leyendo, which returns whichever result the read gave, ready or failed.
     */
    private fun CompartirViewModel.previsualizar(texto: String): CompartirViewModel.EstadoDeImportacion {
        analizar(texto)
        return hasta {
            it.importacion !is CompartirViewModel.EstadoDeImportacion.Vacio &&
                it.importacion !is CompartirViewModel.EstadoDeImportacion.Leyendo
        }.importacion
    }

    @Test
    fun anExportedMedleyIsPreviewedThenImported() {
        val alba = cancion("alba", "Alba")
        val bolero = cancion("bolero", "Bolero")
        val valses = Medley(
            MedleyId("valses"),
            "Valses",
            listOf(Segment(SegmentId("p1"), SourceRef.wholeSong(alba)), Segment(SegmentId("p2"), SourceRef.wholeSong(bolero))),
        )
        // Only the origin is seeded, so the destination starts empty.
        runBlocking {
            origen.songs.save(alba)
            origen.songs.save(bolero)
            origen.medleys.save(valses)
        }
        val exporta = CompartirViewModel(origen)
        exporta.exportarPopurri(valses.id.value)
        // Waits for a ready export, whose fichero carries the text and its summary.
        val fichero = (exporta.hasta { it.enCurso is CompartirViewModel.EstadoDeExportacion.Listo }
            .enCurso as CompartirViewModel.EstadoDeExportacion.Listo).fichero
        // The file holds the medley plus both songs it uses.
        assertEquals("Contiene 2 canciones, 1 popurrí", fichero.resumen)

        val importa = CompartirViewModel(destino)
        val vista = (importa.previsualizar(fichero.texto) as CompartirViewModel.EstadoDeImportacion.Listo).previsualizacion
        assertEquals(ObyRootKind.MEDLEY, vista.raiz)
        assertEquals("Valses", vista.titulo)
        assertEquals("2 canciones, 1 popurrí", vista.resumenCorto)
        // All three items are new on an empty destination: 2 songs + 1 medley = 3.
        assertEquals(3, vista.nuevas)
        // Previewing writes nothing.
        assertTrue(runBlocking { destino.medleys.all() }.isEmpty())

        // The import writes asynchronously, so the test waits for the Hecho state before checking
        // the message.
        importa.confirmar()
        val hecho = importa.hasta { it.importacion is CompartirViewModel.EstadoDeImportacion.Hecho }.importacion
        assertEquals(
            "Importado: 2 canciones en Canciones, 1 popurrí en Popurrís.",
            (hecho as CompartirViewModel.EstadoDeImportacion.Hecho).mensaje,
        )
        // The imported medley shows up in the destination's own summaries.
        assertEquals(listOf("Valses"), runBlocking { destino.query.medleySummaries() }.map { it.title })

        // The same file again brings nothing new.
        val otraVez = (importa.previsualizar(fichero.texto) as CompartirViewModel.EstadoDeImportacion.Listo).previsualizacion
        // After the import, a second preview finds all three items identical and none new.
        assertEquals(0, otraVez.nuevas)
        assertEquals(3, otraVez.identicas)
    }

    @Test
    fun anUnreadableFileIsNotPreviewed() {
        val importa = CompartirViewModel(destino)
        // Text that does not decode gives a failed preview rather than an exception.
        val fallo = importa.previsualizar("esto no es un archivo de repertorio")

        assertTrue(fallo is CompartirViewModel.EstadoDeImportacion.Fallo)
        // Confirming after a failure changes nothing: the state still holds the same failure.
        importa.confirmar()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(fallo, importa.state.value.importacion)
    }

    @Test
    fun aLaterFileWinsOverAnEarlierSlowerRead() {
        runBlocking {
            origen.songs.save(cancion("alba", "Alba"))
            origen.songs.save(cancion("bolero", "Bolero"))
        }
        val exporta = CompartirViewModel(origen)
        // olvidarExportacion clears the previous ready file, so the wait below stops on the new
        // export rather than on the one already shown.
        val textos = listOf("alba", "bolero").map { id ->
            exporta.olvidarExportacion()
            exporta.exportarCancion(id)
            (exporta.hasta { it.enCurso is CompartirViewModel.EstadoDeExportacion.Listo }
                .enCurso as CompartirViewModel.EstadoDeExportacion.Listo).fichero.texto
        }
        // The first file's read is held until the second one has been previewed.
        val suelta = CompletableDeferred<Unit>()
        // Completed once the held read has finished, so the test knows when the stale result has
        // been delivered.
        val leida = CompletableDeferred<Unit>()
        // Passes every call to destino except leerPlan, which is held for the first text only.
        val lento = object : DependenciasDeCompartir by destino {
            override suspend fun leerPlan(texto: String): LecturaDePlan {
                // Any other text is read at once.
                if (texto != textos[0]) return destino.leerPlan(texto)
                suelta.await()
                return destino.leerPlan(texto).also { leida.complete(Unit) }
            }
        }
        val importa = CompartirViewModel(lento)
        // Starts the slow read for alba without waiting for it.
        importa.analizar(textos[0])
        // The read for the second text finishes while the first is still held.
        val vista = (importa.previsualizar(textos[1]) as CompartirViewModel.EstadoDeImportacion.Listo).previsualizacion
        assertEquals("Bolero", vista.titulo)

        // Lets the first read finish, after the newer preview is already shown.
        suelta.complete(Unit)
        // Once the stale read has returned, the state must still show Bolero.
        importa.hasta { leida.isCompleted }
        val ahora = importa.state.value.importacion as CompartirViewModel.EstadoDeImportacion.Listo
        assertEquals("Bolero", ahora.previsualizacion.titulo)
        // Confirming imports what is shown, so only Bolero ends up in the destination.
        importa.confirmar()
        importa.hasta { it.importacion is CompartirViewModel.EstadoDeImportacion.Hecho }
        assertEquals(listOf("Bolero"), runBlocking { destino.query.songSummaries() }.map { it.title })
    }
}
