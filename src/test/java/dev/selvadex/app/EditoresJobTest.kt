/*
 * Opens the song, section, medley and concert editors from MainActivity the way a user does. Edits
 * are made through labelled text fields and menus, saved, and then checked twice: in the UI after
 * reopening, and in the repositories through leer. leer opens its own AppContainer on the same
 * application context, runs a suspend query under runBlocking and always closes the container.
 * Every wait is bounded to 5 s through ver, which searches the unmerged tree so texts inside
 * merged rows count.
 */
package dev.selvadex.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Area
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Los editores desde MainActivity, como los abre quien usa la app: Música → la fila → el editor.
 * Repertorio sembrado: «Bolero» (Intro, Verso, Coro de 4 compases) y «Cumbia» (Verso de 8), las
 * dos a 120 BPM; el popurrí «Baile 1» con Cumbia entera; el concierto «Fiesta Mayor», vacío.
 */
@RunWith(AndroidJUnit4::class)
class EditoresJobTest {

    /**
     * Runs as the outer rule, so the repertory exists before MainActivity starts.
     */
    @get:Rule(order = 0)
    val app = AppSembrada {
        // Bolero gets its Intro from CreateSong, and the two appendNew calls add Verso and Coro
        // after it. This gives the numbering 1. Intro, 2. Verso, 3. Coro that the tests rely on.
        val bolero = createSong.execute(
            CreateSong.Input(
                title = "Bolero", firstSectionName = "Intro", firstSectionKind = SectionKind.INTRO,
                firstSectionMeasures = 4, baseTempo = Tempo.of(120),
            ),
        )
        addSectionToSong.appendNew(bolero.id, CreateSection.Input("Verso", SectionKind.VERSE, 4))
        addSectionToSong.appendNew(bolero.id, CreateSection.Input("Coro", SectionKind.CHORUS, 4))
        val cumbia = createSong.execute(
            CreateSong.Input(title = "Cumbia", firstSectionName = "Verso", firstSectionMeasures = 8, baseTempo = Tempo.of(120)),
        )
        // Baile 1 has one piece with all of Cumbia. At 8 measures of four beats and 120 BPM that
        // is 32 × 0.5 s = 16 s, shown as 0:16.
        createMedley.execute(CreateMedley.Input("Baile 1", listOf(CreateMedley.SegmentRequest(cumbia.id))))
        createEvent.execute(CreateEvent.Input("Fiesta Mayor"))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun editarUnaCancionGuardaTituloTempoYLaSeccionMovida() {
        abrirDeLaBiblioteca(null, "Bolero")
        // performTextReplacement swaps the whole field content. performTextInput would append to
        // the existing title.
        campo("Título").performTextReplacement("Bolero lento")
        campo("Tempo en BPM").performTextReplacement("90")
        // The new Puente section is appended as 4. Moving it up one position makes it 3. Puente
        // and pushes Coro to 4.
        rule.onNodeWithText("Añadir sección").performScrollTo().performClick()
        rule.onNodeWithText("Puente").performClick()
        rule.onNodeWithText("Añadir").performClick()
        ver("4. Puente")
        rule.onNodeWithText("4. Puente").performScrollTo().performClick()
        rule.onNodeWithText("Subir una posición").performClick()
        ver("3. Puente")
        rule.onNodeWithText("Guardar").performClick()
        ver("Todo guardado")

        // De vuelta en la biblioteca, con el título nuevo; al reabrirla se ve lo guardado.
        rule.onNodeWithContentDescription("Volver").performClick()
        // The row is looked up by its new title, which also proves the rename was stored.
        abrirDeLaBiblioteca(null, "Bolero lento")
        ver("3. Puente")
        rule.onNodeWithText("4. Coro").assertExists()
        campo("Tempo en BPM").assert(hasText("90"))
    }

    @Test
    fun editarUnaSeccionGuardaAcordesEnDosCompasesYUnCambioDeFormula() {
        abrirDeLaBiblioteca(null, "Bolero")
        rule.onNodeWithText("2. Verso").performScrollTo().performClick()
        rule.onNodeWithText("Editar acordes y compases").performClick()
        ponerAcorde(compas = 1, "Am")
        ponerAcorde(compas = 2, "G7")
        // Changing measure 3 from 4/4 to 2/4 is stored as MeasureChange(2, TimeSignature(2, 4)),
        // with a 0-based index of 2. The description gains «cambio» to mark it.
        rule.onNodeWithContentDescription("Compás 3, 4/4").performScrollTo().performClick()
        rule.onNodeWithText("2/4").performClick()
        rule.onNodeWithText("Poner").performClick()
        rule.onNodeWithContentDescription("Compás 3, 2/4, cambio").assertExists()
        campo("Nombre").performScrollTo().performTextReplacement("Verso A")
        rule.onNodeWithText("Guardar").performClick()
        ver("Todo guardado")
        // De vuelta en la canción, la sección se lee ya con su nombre nuevo.
        rule.onNodeWithContentDescription("Volver").performClick()
        ver("2. Verso A")

        // sections[1] is Verso, right after Intro. The title is still «Bolero» because this test
        // does not rename the song.
        val verso = leer { songs.all().single { it.title == "Bolero" } }.sections[1]
        assertEquals(listOf(0 to "Am", 1 to "G7"), verso.chords.map { it.measureIndex to it.symbol })
        assertEquals(listOf(MeasureChange(2, TimeSignature(2, 4))), (verso.duration as Duration.Measured).changes)
    }

    @Test
    fun editarUnPopurriAnadeUnTramoConRepeticionesYMuestraSuDuracion() {
        abrirDeLaBiblioteca("Popurrís", "Baile 1")
        // 0:16 is Cumbia alone before any piece is added.
        ver("0:16")
        rule.onNodeWithText("Añadir pieza").performScrollTo().performClick()
        // Picking Bolero opens the range choice. From Verso to Coro covers two sections of 4
        // measures, i.e. 8 measures.
        rule.onNodeWithText("Bolero").performScrollTo().performClick()
        // Los chips del tramo quedan abajo en la hoja: se desplaza su propia lista hasta ellos.
        rule.onNodeWithContentDescription("Desde Verso", useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithContentDescription("Hasta Coro", useUnmergedTree = true).performScrollTo().performClick()
        rule.onNodeWithText("Añadir").performClick()
        rule.onNodeWithContentDescription("Opciones de la pieza 2").performScrollTo().performClick()
        rule.onNodeWithText("Repeticiones: una vez").performClick()
        // Two repetitions make 16 measures of Bolero. Added to Cumbia's 8, that is 24 measures,
        // i.e. 96 quarter notes, i.e. 48 s at 120 BPM.
        campo("Veces").performTextReplacement("2")
        rule.onNodeWithText("Aplicar").performClick()
        // A system back is sent through the activity's dispatcher before the options of piece 2
        // are opened again.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Opciones de la pieza 2").performScrollTo().performClick()
        // Moving piece 2 up puts Bolero first. The options of piece 1 offering «Abrir «Bolero»»
        // confirm the swap.
        rule.onNodeWithText("Subir una posición").performClick()
        rule.onNodeWithContentDescription("Opciones de la pieza 1").performScrollTo().performClick()
        ver("Abrir «Bolero»")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Guardar").performClick()
        ver("Todo guardado")

        // 8 compases de Cumbia y dos vueltas de Verso y Coro (16): 96 negras a 120 BPM.
        ver("0:48")
        rule.onNodeWithText("aprox. a 120 BPM").assertExists()
        // After the move, segments[0] is the Bolero piece. Its range must run from sections[1]
        // (Verso) to sections[2] (Coro), with repeat.times 2.
        val pieza = leer { medleys.all().single { it.title == "Baile 1" } }.segments[0]
        val bolero = leer { songs.all().single { it.title == "Bolero" } }
        assertEquals(bolero.sections[1].id to bolero.sections[2].id, pieza.source.startSectionId to pieza.source.endSectionId)
        assertEquals(2, pieza.repeat.times)
    }

    @Test
    fun editarUnConciertoAnadeOrdenaGuardaYLoTocaEnVivo() {
        abrirDeLaBiblioteca("Conciertos", "Fiesta Mayor")
        // Bolero is added first and Baile 1 second. «Popurrí de 1 pieza» confirms the picker now
        // lists the medley before it is clicked.
        rule.onNodeWithText("Añadir tema").performScrollTo().performClick()
        rule.onNodeWithText("Bolero").performClick()
        rule.onNodeWithText("Añadir tema").performScrollTo().performClick()
        ver("Popurrí de 1 pieza")
        rule.onNodeWithText("Baile 1").performClick()
        // Moving «2. Baile 1» up must renumber it «1. Baile 1». Saving then stores the medley as
        // the first item.
        rule.onNodeWithText("2. Baile 1").performScrollTo().performClick()
        rule.onNodeWithText("Subir una posición").performClick()
        ver("1. Baile 1")
        rule.onNodeWithText("Guardar").performClick()
        ver("Guardado")
        rule.onNodeWithText("Tocar").performClick()

        // El directo abre el concierto por su primer tema, el popurrí.
        ver("1/2")
        // «1/2» means the live screen opened on the first of two items. The event title and Baile
        // 1 must both be shown.
        rule.onNodeWithText("Fiesta Mayor").assertExists()
        rule.onNodeWithText("Baile 1").assertExists()
        val temas = leer {
            events.all().single().items.map {
                when (val destino = it.target) {
                    is TargetRef.ToMedley -> medleys.byId(destino.medleyId)?.title
                    is TargetRef.ToSong -> songs.byId(destino.songId)?.title
                }
            }
        }
        assertEquals(listOf("Baile 1", "Bolero"), temas)
    }

    /** Música, la pestaña si no es la de canciones, y la fila: abre su editor. */
    private fun abrirDeLaBiblioteca(pestana: String?, fila: String) {
        // The Música entry is found by the content description taken from Area.MUSICA, not by
        // text.
        rule.onNodeWithContentDescription(Area.MUSICA.descripcion).performClick()
        if (pestana != null) rule.onNodeWithText(pestana).performClick()
        ver(fila)
        // La fila de un concierto se lee entera por su descripción.
        rule.onNode(hasText(fila) or hasContentDescription("Concierto $fila,", substring = true))
            .performScrollTo().performClick()
        // «Guardar» only exists inside an editor, so seeing it confirms the row opened one.
        ver("Guardar")
    }

    /** Escribe [cifrado] en la primera posición del compás [compas] (desde 1) y lo pone. */
    private fun ponerAcorde(compas: Int, cifrado: String) {
        // The empty slot is found by its full description. After «Poner» the description must
        // start with «Compás N, posición 1: <chord>.», matched as a substring.
        rule.onNodeWithContentDescription("Compás $compas, posición 1, vacía. Tocar para poner un acorde")
            .performScrollTo().performClick()
        campo("Cifrado").performTextInput(cifrado)
        rule.onNodeWithText("Poner").performClick()
        rule.onNodeWithContentDescription("Compás $compas, posición 1: $cifrado.", substring = true).assertExists()
    }

    /**
     * onNode needs exactly one editable node carrying that content description, or actions on it
     * fail.
     */
    private fun campo(etiqueta: String): SemanticsNodeInteraction =
        rule.onNode(hasSetTextAction() and hasContentDescription(etiqueta))

    private fun ver(texto: String) {
        // The check succeeds as soon as any node shows the exact text, merged or not.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(texto, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Lo que guarda el repositorio, leído con un AppContainer propio sobre la misma base. */
    private fun <T> leer(consulta: suspend AppContainer.() -> T): T {
        // The container is closed in finally, so it is released even when the query throws. The
        // query's value is returned from runBlocking.
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        return try {
            runBlocking { container.consulta() }
        } finally {
            container.close()
        }
    }
}
