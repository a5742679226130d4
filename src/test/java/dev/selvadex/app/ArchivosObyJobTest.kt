/*
 * Drives MainActivity through exporting and importing `.oby` files. Seeding builds the medley
 * «Valses» from «Alba» and «Bolero» and exports it to a cache file. It then deletes the medley and
 * renames «Alba» locally, so importing that file brings in a new medley and a clashing song.
 * Export tests catch the share chooser that the activity starts and decode the shared file. Import
 * tests launch the activity with a VIEW intent on a file and follow the review screen. Each test
 * launches its own ActivityScenario, which is why the Compose rule is the empty one.
 */
package dev.selvadex.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.port.ObyPackage
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.data.serialization.ObyFileCodec
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.validation.DomainOutcome
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Archivos `.oby` desde MainActivity: exportar una canción y todo el repertorio por la hoja de
 * compartir de Android, e importar un archivo abierto desde otra aplicación.
 */
@RunWith(AndroidJUnit4::class)
class ArchivosObyJobTest {

    /**
     * The app context provides the cache directory for the test files and the content resolver for
     * reading shared uris.
     */
    private val contexto: Context = ApplicationProvider.getApplicationContext()

    /** El `.oby` que llega de otro móvil: el popurrí «Valses» con sus dos canciones. */
    private val valses = File(contexto.cacheDir, "Valses.oby")

    @get:Rule(order = 0)
    val app = AppSembrada {
        // Four and eight measures in the first section; the import expectations do not depend on
        // these counts.
        val alba = createSong.execute(CreateSong.Input("Alba", "Verso", firstSectionMeasures = 4))
        val bolero = createSong.execute(CreateSong.Input("Bolero", "Coro", firstSectionMeasures = 8))
        val popurri = (createMedley.execute(
            CreateMedley.Input(
                "Valses",
                listOf(CreateMedley.SegmentRequest(alba.id), CreateMedley.SegmentRequest(bolero.id)),
            ),
        ) as DomainOutcome.Success<Medley>).value
        // The export is written before the medley is deleted, so the file keeps the medley and
        // both songs as they were at that moment.
        valses.writeText((exportarOby.medley(popurri.id) as ExportOby.Result.Ready).output.texto)
        // En este móvil el popurrí no está y «Alba» tiene otro título: llega como duplicado.
        deleteMedley.execute(popurri.id)
        // Same song id with a new title, so the incoming «Alba» is treated as a duplicate of the
        // local song.
        saveSong.execute(alba.copy(title = "Alba de ensayo"))
    }

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    @Test
    fun exportarUnaCancionYTodoElRepertorio() {
        ActivityScenario.launch(MainActivity::class.java).use { escenario ->
            rule.abrirPestana("Canciones")
            rule.tocar(hasContentDescription("Opciones de Bolero"))
            rule.tocar(hasText("Exportar"))
            rule.tocar(hasText("Compartir"))
            // Each call takes the next intent the activity started, so the two shares in this test
            // are read in order.
            val cancion = compartido(escenario)
            assertEquals(ObyRootKind.SONG to listOf("Bolero"), cancion.rootKind to cancion.songs.map { it.title })

            rule.tocar(hasContentDescription("Volver"))
            rule.tocar(hasContentDescription("Compartir y recibir archivos"))
            rule.tocar(hasText("Exportar"))
            rule.tocar(hasText("Exportar todo"))
            rule.tocar(hasText("Compartir"))
            val todo = compartido(escenario)
            assertEquals(ObyRootKind.REPERTOIRE, todo.rootKind)
            // The full export carries the local title «Alba de ensayo», not the one stored in the
            // Valses file.
            assertEquals(setOf("Alba de ensayo", "Bolero"), todo.songs.map { it.title }.toSet())
        }
    }

    @Test
    fun importarUnObyAbiertoDesdeOtraAplicacion() {
        val notas = File(contexto.cacheDir, "notas.txt").apply { writeText("Lista de temas para el sábado") }
        abrirCon(notas).use {
            // A plain text file must be rejected before anything is written to the repertoire.
            rule.esperar(hasText("El archivo no es válido: puede haber llegado incompleto. Pídelo otra vez."))
            rule.ve(hasText("No se ha importado nada: tu repertorio sigue como estaba."))
        }

        abrirCon(valses).use {
            rule.esperar(hasText("Popurrí: Valses"))
            rule.ve(
                hasText("2 canciones, 1 popurrí"),
                hasText("Canción: Alba"),
                hasText("Se quedará lo que ya tienes", substring = true),
            )
            // The conflict starts on keeping the local version; this toggle switches it to
            // replacing, which the next wait confirms.
            rule.tocar(hasContentDescription("Conservar mi versión"))
            rule.esperar(hasText("Se sustituirá", substring = true))
            rule.tocar(hasText("Importar"))
            rule.esperar(hasText("Importado: 1 popurrí en Popurrís.", substring = true))

            rule.tocar(hasText("Ver mi repertorio"))
            rule.tocar(hasText("Popurrís"))
            rule.esperar(hasText("Valses"))
            rule.tocar(hasText("Canciones"))
            rule.esperar(hasText("Alba"))
            // After replacing, the local title must be gone: only the imported «Alba» remains.
            rule.esperarQueNo(hasText("Alba de ensayo"))
        }
    }

    @Test
    fun girarLaPantallaTrasImportarNoVuelveALaRevision() {
        abrirCon(valses).use { escenario ->
            rule.esperar(hasText("Popurrí: Valses"))
            rule.tocar(hasText("Importar"))
            rule.esperar(hasText("Importado: 1 popurrí en Popurrís.", substring = true))
            rule.tocar(hasText("Ver mi repertorio"))
            // Recreating the activity after the import and navigation must not reopen the review
            // of the file from the launch intent.
            escenario.recreate()
            rule.tocar(hasText("Popurrís"))
            rule.esperar(hasText("Valses"))
            rule.ve(hasText("Canciones"))
            assertEquals(false, rule.hay(hasText("Popurrí: Valses")))
        }
    }

    /** MainActivity abierta por otra aplicación con [archivo] (un intent VIEW sobre él). */
    private fun abrirCon(archivo: File): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(contexto, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(archivo)),
    )

    /** El archivo que la hoja de compartir se ha llevado, leído por su uri y decodificado. */
    private fun compartido(escenario: ActivityScenario<MainActivity>): ObyPackage {
        var selector: Intent? = null
        // Robolectric's nextStartedActivity removes the intent from the queue of started
        // activities.
        escenario.onActivity { selector = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_CHOOSER, selector?.action)
        // The untyped getParcelableExtra overload is deprecated; it is used here for both extras.
        @Suppress("DEPRECATION")
        val envio = selector!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared uri must come from the app's own file provider and not be a raw file path.
        assertEquals("dev.selvadex.fileprovider", uri.authority)
        val texto = contexto.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
        // The cast throws if the shared text does not decode, which fails the test.
        return (ObyFileCodec.decode(texto) as SerializationOutcome.Success).value
    }
}
