/*
 * Drives the settings and Home screens of MainActivity against a seeded repertoire and checks both
 * what is shown and what ends up stored. The order-0 rule seeds a display name, two songs, a
 * medley, a concert, one past execution and one dismissed hint before the order-1 Compose rule
 * launches the activity. Each test moves through the UI by text and content descriptions, waiting
 * with esperar for asynchronous screens. It then opens a separate AppContainer to confirm that the
 * choices were persisted.
 */
package dev.selvadex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.help.ObyHintIds
import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.application.stats.ExecutionRecord
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.validation.DomainOutcome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Trabajos 2 y 3 de la guía desde MainActivity: los ajustes (nombre, precuenta, ayuda) e Inicio
 * (el concierto que sigue, las cuentas y un aviso de ayuda que se descarta).
 */
@RunWith(AndroidJUnit4::class)
class AjustesEInicioJobTest {

    /**
     * Order 0 makes the seeding finish before createAndroidComposeRule starts MainActivity, so the
     * first screen already sees this data.
     */
    @get:Rule(order = 0)
    val app = AppSembrada {
        localPreferences.setDisplayName("Ana")
        val alba = createSong.execute(
            CreateSong.Input(title = "Alba", firstSectionName = "Verso", firstSectionMeasures = 8, baseTempo = Tempo.of(120)),
        )
        val bolero = createSong.execute(
            CreateSong.Input(title = "Bolero", firstSectionName = "Verso", firstSectionMeasures = 8, baseTempo = Tempo.of(90)),
        )
        // Both songs go into the medley, so Home counts 2 songs and 1 medley.
        createMedley.execute(CreateMedley.Input("Cumbia", listOf(CreateMedley.SegmentRequest(alba.id), CreateMedley.SegmentRequest(bolero.id))))
        val gala = createEvent.execute(CreateEvent.Input("Gala", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(alba.id)))))
        // The cast throws if the concert could not be created, which fails the test during
        // seeding.
        val evento = (gala as DomainOutcome.Success).value
        // The execution started one hour (3,600,000 ms) ago and ends 180,000 ms later, three
        // minutes of playing.
        val hace = System.currentTimeMillis() - 3_600_000
        statistics.record(ExecutionRecord(evento.id, "Gala", alba.id.value, "Alba", false, hace, hace + 180_000, false, 100))
        // The songs hint starts out dismissed, so the later "Volver a mostrar los avisos" step can
        // show that a reset brings back dismissed hints too.
        helpPreferences.dismissHint(ObyHintIds.SONGS_STRUCTURE)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun ajustesCambianElNombreLaPrecuentaYLaAyuda() {
        esperar("Hola, Ana")
        rule.onNodeWithText("Ajustes").performClick()
        rule.onNode(hasSetTextAction() and hasContentDescription("Cómo te llamas")).performTextReplacement("Luis")
        rule.onNodeWithText("Guardar").performClick()
        rule.onNodeWithText("Nombre guardado. En una sesión en red aparecerás como «Luis».").assertExists()
        rule.onNodeWithText("Guardado").assertExists()
        // This precount choice is checked at the end of the test as PrecuentaDeCompases.DOS.
        rule.onNodeWithText("2 compases").performClick()

        // Con la ayuda apagada, la pestaña de popurrís no enseña su aviso.
        rule.onNodeWithContentDescription("Avisos de ayuda, encendidos").performScrollTo().performClick()
        rule.onNodeWithContentDescription("Avisos de ayuda, apagados").assertExists()
        rule.onNodeWithText("Música").performClick()
        esperar("Alba")
        rule.onNodeWithText("Popurrís").performClick()
        esperar("Cumbia")
        rule.onNodeWithText("Un popurrí encadena", substring = true).assertDoesNotExist()

        // Volver a mostrarlos trae también el de canciones, que estaba descartado.
        rule.onNodeWithText("Ajustes").performClick()
        // The confirmation text is awaited before leaving Ajustes, so the reset has taken effect
        // before the songs tab is opened.
        rule.onNodeWithText("Volver a mostrar los avisos").performScrollTo().performClick()
        esperar("Listo: la ayuda vuelve a mostrarse desde el principio, incluidos los avisos que ya habías descartado.")
        rule.onNodeWithText("Música").performClick()
        esperar("La tira de colores", substring = true)
        rule.onNodeWithText("Entendido").performClick()

        rule.onNodeWithText("Inicio").performClick()
        esperar("Hola, Luis")
        // A second container reads the same storage the activity wrote to; the finally block
        // closes it even when the assertion fails.
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        try {
            assertEquals(PrecuentaDeCompases.DOS, container.precuentaPreferences.compasesDePrecuenta())
        } finally {
            container.close()
        }
    }

    @Test
    fun inicioEnseñaElConciertoQueSigueLasCuentasYUnAvisoQueSeDescarta() {
        esperar("Gala")
        rule.onNodeWithText("Seguir tocando").assertExists()
        rule.onNodeWithContentDescription("Ver 2 canciones").assertExists()
        rule.onNodeWithContentDescription("Ver 1 popurrí").assertExists()
        rule.onNodeWithText("LO QUE MÁS TOCAS").performScrollTo()
        rule.onNodeWithText("LA ÚLTIMA VEZ").performScrollTo()

        // La cuenta de conciertos abre su pestaña, con su aviso de ayuda; «Entendido» lo descarta.
        rule.onNodeWithContentDescription("Ver 1 concierto").performClick()
        esperar("Desde aquí se toca", substring = true)
        rule.onNodeWithText("Entendido").performClick()
        // Waiting for the hint to disappear lets the dismissal complete before the stored hint set
        // is read.
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText("Desde aquí se toca", substring = true).fetchSemanticsNodes().isEmpty()
        }
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        try {
            assertTrue(ObyHintIds.EVENTS_PLAY in container.helpPreferences.dismissedHints())
        } finally {
            container.close()
        }
    }

    /**
     * Polls for up to 5,000 ms on the unmerged tree, so text nested inside merged nodes such as
     * buttons or cards still matches.
     */
    private fun esperar(texto: String, substring: Boolean = false) =
        rule.waitUntil(5_000) {
            rule.onAllNodesWithText(texto, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
}
