/*
 * Drives the Música tab of MainActivity through the Compose rule against a small seeded repertory:
 * searching and sorting, creating, deleting, and surviving a recreation. The screen is reached
 * only through semantics nodes, and each helper waits up to 5 s for a text to appear or vanish
 * before acting. The library fills in asynchronously, so every test starts with those waits. After
 * the UI steps, two tests open their own AppContainer on the application context, query what was
 * stored, and close it in a finally block so it is released even when an assertion fails.
 */
package dev.selvadex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Trabajos 4, 5 y 6 de la guía desde MainActivity, en la pestaña Música: buscar y ordenar,
 * crear y borrar canciones, popurrís y conciertos. La ayuda va apagada para que sus avisos no
 * tapen las listas.
 */
@RunWith(AndroidJUnit4::class)
class BibliotecaJobTest {

    /**
     * Order 0 makes this the outer rule. It is entered before the Compose rule at order 1 launches
     * MainActivity, so the seeded songs, medleys and concerts exist at first launch.
     */
    @get:Rule(order = 0)
    val app = AppSembrada {
        helpPreferences.setHelpEnabled(false)
        // Alba (120 BPM) and Bolero (90 BPM) differ in tempo so sorting by «Tempo» swaps them.
        // With the default order Bolero sits below Alba; after sorting by tempo it must rise above
        // it.
        val alba = createSong.execute(
            CreateSong.Input(title = "Alba", firstSectionName = "Verso", firstSectionMeasures = 8, baseTempo = Tempo.of(120)),
        )
        val bolero = createSong.execute(
            CreateSong.Input(title = "Bolero", firstSectionName = "Verso", firstSectionMeasures = 8, baseTempo = Tempo.of(90)),
        )
        createMedley.execute(CreateMedley.Input("Cumbia", listOf(CreateMedley.SegmentRequest(alba.id), CreateMedley.SegmentRequest(bolero.id))))
        // Baile is saved straight through the repository with no segments and an id from
        // idGenerator(). It gives the medley tab a second row to filter out and to delete.
        medleys.save(Medley(idGenerator().newMedleyId(), "Baile", emptyList()))
        // Gala holds one item pointing at Alba and Fiesta holds none. Gala is the concert that
        // must survive when Fiesta is deleted.
        createEvent.execute(CreateEvent.Input("Gala", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(alba.id)))))
        createEvent.execute(CreateEvent.Input("Fiesta"))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun buscarEstrechaLaListaYUnOrdenLaReordenaEnCadaPestana() {
        // The same search-then-sort check runs on each of the three tabs, with the tab switched by
        // clicking its title text.
        abrirMusica()
        buscarYOrdenar(busqueda = "bol", queda = "Bolero", sale = "Alba", orden = "Tempo")
        rule.onNodeWithText("Popurrís").performClick()
        buscarYOrdenar(busqueda = "cum", queda = "Cumbia", sale = "Baile", orden = "Estado")
        rule.onNodeWithText("Conciertos").performClick()
        buscarYOrdenar(busqueda = "gal", queda = "Gala", sale = "Fiesta", orden = "Estado")
    }

    @Test
    fun creaUnaCancionUnPopurriYUnConciertoDesdeLaBiblioteca() {
        abrirMusica()
        crear("Canciones", "Crear una canción", "Título", "Candela") {
            rule.onNode(hasSetTextAction() and hasContentDescription("Tempo en BPM")).performTextInput("100")
        }
        crear("Popurrís", "Crear un popurrí", "Popurrí", "Danzón")
        crear("Conciertos", "Crear un concierto", "Nombre del concierto", "Verbena")

        esperar("Candela")
        // A second container on the same application context reads what the UI wrote.
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        try {
            runBlocking {
                assertTrue(container.query.songSummaries().any { it.title == "Candela" && it.baseTempo == 100 })
                assertTrue(container.query.medleySummaries().any { it.title == "Danzón" })
                assertTrue(container.query.eventSummaries().any { it.title == "Verbena" })
            }
        } finally {
            container.close()
        }
    }

    @Test
    fun borraUnaCancionQueUsaUnPopurriUnPopurriYUnConcierto() {
        abrirMusica()
        // Bolero is in Cumbia, so confirming the deletion first shows a message naming the medley.
        // It is matched as a substring because the message is longer than the quoted part.
        pedirBorrado("Bolero", "¿Eliminar la canción?")
        esperar("«Bolero» se está usando en el popurrí «Cumbia»", substring = true)
        rule.onNodeWithText("Quitar de los popurrís y eliminar").performClick()
        seBorra("Bolero", queda = "Alba")

        rule.onNodeWithText("Popurrís").performClick()
        // Baile is used nowhere, so the test expects no in-use message after the confirmation.
        pedirBorrado("Baile", "¿Eliminar el popurrí?")
        seBorra("Baile", queda = "Cumbia")

        rule.onNodeWithText("Conciertos").performClick()
        pedirBorrado("Fiesta", "¿Eliminar el concierto?")
        seBorra("Fiesta", queda = "Gala")

        val container = AppContainer(ApplicationProvider.getApplicationContext())
        try {
            runBlocking {
                // The list must be exactly ["Alba"]: Bolero is gone and none of the other tests'
                // creations leak in.
                assertEquals(listOf("Alba"), container.query.songSummaries().map { it.title })
                assertEquals(listOf("Cumbia" to 1), container.query.medleySummaries().map { it.title to it.segmentCount })
            }
        } finally {
            container.close()
        }
    }

    @Test
    fun trasGirarLaPantallaLaBibliotecaSigueCreandoCanciones() {
        abrirMusica()
        // Girar la pantalla recrea la actividad; los ViewModel de la biblioteca sobreviven.
        rule.activityRule.scenario.recreate()
        // After recreation the test clicks Música again before waiting for Alba, so it does not
        // depend on which tab the recreated screen shows.
        rule.onNodeWithText("Música").performClick()
        esperar("Alba")
        crear("Canciones", "Crear una canción", "Título", "Candela") {
            rule.onNode(hasSetTextAction() and hasContentDescription("Tempo en BPM")).performTextInput("100")
        }
        esperar("Candela")
    }

    /**
     * "Hola" comes from the home screen's greeting. Waiting for it first keeps the click on
     * «Música» from racing the first composition.
     */
    private fun abrirMusica() {
        esperar("Hola")
        rule.onNodeWithText("Música").performClick()
        esperar("Alba")
    }

    /** Busca, comprueba que solo queda [queda], borra la búsqueda y elige [orden]: [sale] pasa delante. */
    private fun buscarYOrdenar(busqueda: String, queda: String, sale: String, orden: String) {
        // arriba returns the top edge in root pixels, so a larger value means lower on screen.
        // Queda must start below sale, e.g. Bolero below Alba.
        esperar(queda)
        assertTrue(arriba(queda) > arriba(sale))
        // onNode requires exactly one node with a set-text action, so this relies on the search
        // box being the only editable field on the tab.
        rule.onNode(hasSetTextAction()).performTextInput(busqueda)
        esperarQueSeVaya(sale)
        // useUnmergedTree finds the title even when the row merges its texts into a single node.
        rule.onNodeWithText(queda, useUnmergedTree = true).assertExists()
        rule.onNodeWithContentDescription("Quitar la búsqueda").performClick()
        esperar(sale)
        rule.onNodeWithText(orden).performClick()
        // After the new order is applied, queda must end above sale. The wait allows up to 5 s for
        // the list to be re-sorted.
        rule.waitUntil(5_000) { arriba(queda) < arriba(sale) }
    }

    /**
     * En la pestaña [pestana], el «+» [boton] abre su formulario; se escribe [titulo] en [campo]
     * (y lo que pida [ademas]) y «Crear» cierra el formulario y abre el editor de [titulo]; atrás,
     * vuelve a la biblioteca.
     */
    private fun crear(pestana: String, boton: String, campo: String, titulo: String, ademas: () -> Unit = {}) {
        // Creation counts as done only once «Tu música» disappears, meaning the editor replaced
        // the library, and the new title is visible there.
        rule.onNodeWithText(pestana).performClick()
        rule.onNodeWithContentDescription(boton).performClick()
        rule.onNode(hasSetTextAction() and hasContentDescription(campo)).performTextInput(titulo)
        ademas()
        rule.onNodeWithText("Crear").performClick()
        esperarQueSeVaya("Tu música")
        esperar(titulo)
        // Back returns to the library. Waiting for Alba confirms the list is shown again before
        // the next step.
        Espresso.pressBack()
        esperar("Alba")
    }

    /** Opciones de [titulo] → «Eliminar» → la confirmación [pregunta] → «Eliminar». */
    private fun pedirBorrado(titulo: String, pregunta: String) {
        // «Eliminar» is clicked twice: first in the row's options menu, then in the confirmation
        // dialog. The assertExists in between requires that dialog to be open, and onNodeWithText
        // requires a single «Eliminar» node at the second click.
        rule.onNodeWithContentDescription("Opciones de $titulo").performClick()
        rule.onNodeWithText("Eliminar").performClick()
        rule.onNodeWithText(pregunta).assertExists()
        rule.onNodeWithText("Eliminar").performClick()
    }

    /** La fila de [titulo] se va y, con la lista ya releída, [queda] sigue y [titulo] no vuelve. */
    private fun seBorra(titulo: String, queda: String) {
        // The row must first disappear, and then queda must be present. Only then is titulo
        // checked as absent, so a reload cannot bring it back unnoticed.
        esperarQueSeVaya(titulo)
        esperar(queda)
        rule.onNodeWithText(titulo, useUnmergedTree = true).assertDoesNotExist()
    }

    /**
     * fetchSemanticsNode fails if the text matches no node or several, so each title must appear
     * exactly once.
     */
    private fun arriba(texto: String): Float =
        rule.onNodeWithText(texto, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.top

    /**
     * waitUntil throws once 5 000 ms pass without a match. With substring = true, part of a longer
     * text is enough.
     */
    private fun esperar(texto: String, substring: Boolean = false) =
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText(texto, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }

    /**
     * This succeeds only when no node, merged or not, shows the text.
     */
    private fun esperarQueSeVaya(texto: String) =
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText(texto, useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
}
