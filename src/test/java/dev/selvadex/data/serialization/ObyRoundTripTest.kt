/*
 * Round-trips a repertoire through the .oby text format between two separate databases, origen and
 * destino, each wired by its own Biblioteca. exportarRepertorio fills the source with the fixture
 * songs, medley and concert and returns the exported text. The tests then plan and import that
 * text into the empty target, or tamper with it, or cut it short first. ImportObyPackage is built
 * over the codec, the planner and a transaction scope, and a refused file must leave the target
 * empty.
 */
package dev.selvadex.data.serialization

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.application.usecase.ObyEntityDecision
import dev.selvadex.application.usecase.ObyPlanOutcome
import dev.selvadex.application.usecase.PlanObyImport
import dev.selvadex.data.RepertorioDePrueba.cancion
import dev.selvadex.data.RepertorioDePrueba.concierto
import dev.selvadex.data.RepertorioDePrueba.otra
import dev.selvadex.data.RepertorioDePrueba.popurri
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomSongRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Un `.oby` exportado de una base de datos e importado en otra vacía, como los cablea AppContainer. */
@RunWith(AndroidJUnit4::class)
class ObyRoundTripTest {

    /** Los repositorios y casos de uso de `.oby` de una base de datos. */
    private class Biblioteca(val db: ObyDatabase) {
        /**
         * The repositories of one database, shared by the planner, the exporter and the importer
         * built from them.
         */
        val songs = RoomSongRepository(db)
        val medleys = RoomMedleyRepository(db)
        val events = RoomEventRepository(db)
        val planificar = PlanObyImport(songs, medleys, events)
        val exportar = ExportOby(songs, medleys, events, ObyFileCodec)
        /**
         * The importer gets the same planificar instance that the first test calls directly.
         */
        val importar = ImportObyPackage(songs, medleys, events, ObyFileCodec, planificar, RoomTransactionScope(db))
    }

    /**
     * Named databases keep the two libraries apart, so nothing written to origen can appear in
     * destino.
     */
    private val origen = Biblioteca(abrirObyDatabase("origen.db"))
    private val destino = Biblioteca(abrirObyDatabase("destino.db"))

    @After
    fun cerrar() {
        origen.db.close()
        destino.db.close()
    }

    private suspend fun exportarRepertorio(): String {
        origen.songs.save(cancion)
        origen.songs.save(otra)
        origen.medleys.save(popurri)
        origen.events.save(concierto)
        // A fixed export time is passed instead of the clock; a result other than Ready fails the
        // cast.
        return (origen.exportar.repertoire(exportedAtEpochMs = 1_700_000_000_000) as ExportOby.Result.Ready).output.texto
    }

    @Test
    fun exportedRepertoireImportsIntoAnEmptyDatabaseAsItWas() = runBlocking {
        val texto = exportarRepertorio()

        // Decoding and planning on their own first show what the import will decide before it
        // runs.
        val paquete = (ObyFileCodec.decode(texto) as SerializationOutcome.Success).value
        val plan = (destino.planificar.execute(paquete) as ObyPlanOutcome.Ready).plan
        // All four entities (two songs, the medley and the concert) are NEW because destino is
        // empty.
        assertEquals(List(4) { ObyEntityDecision.NEW }, plan.items.map { it.decision })

        assertTrue(destino.importar.execute(texto) is ImportObyPackage.Result.Imported)
        // Both sides are sorted by id, so the comparison does not depend on the order all()
        // returns.
        assertEquals(origen.songs.all().sortedBy { it.id.value }, destino.songs.all().sortedBy { it.id.value })
        assertEquals(listOf(popurri), destino.medleys.all())
        assertEquals(listOf(concierto), destino.events.all())
    }

    @Test
    fun obyWithABrokenIntegrityFieldIsRefused() = runBlocking {
        val texto = exportarRepertorio()
        // Overwrites every 64-hex-digit "value" field in the export with a run of zeros of the
        // same length and format.
        val roto = texto.replace(Regex("\"value\": \"[0-9a-f]{64}\""), "\"value\": \"${"0".repeat(64)}\"")
        // Checks that the pattern matched, so the test really imports altered text.
        assertTrue(roto != texto)

        val resultado = destino.importar.execute(roto) as ImportObyPackage.Result.NotReadable
        assertEquals(SerializationFailure.INTEGRITY_MISMATCH, resultado.reason)
        // The user-facing message says the file was modified ("modificado").
        assertTrue(resultado.message.contains("modificado"))
        // The refused import wrote nothing.
        assertEquals(emptyList<Any>(), destino.songs.all())
    }

    @Test
    fun aTruncatedFileIsMalformedNotAnotherSchema() = runBlocking {
        // A document cut off inside the song object.
        val corte = "{\"schemaVersion\": 1, \"song\": {"
        assertEquals(SerializationFailure.MALFORMED_JSON, (CanonicalJson.decodeSong(corte) as SerializationOutcome.Failure).reason)
        val texto = exportarRepertorio()
        // Cutting at the last closing brace leaves the outer JSON unclosed, and it must be
        // reported as malformed rather than as another schema.
        val truncado = texto.substring(0, texto.lastIndexOf('}')).trimEnd()
        assertEquals(SerializationFailure.MALFORMED_JSON, (ObyFileCodec.decode(truncado) as SerializationOutcome.Failure).reason)
    }
}
