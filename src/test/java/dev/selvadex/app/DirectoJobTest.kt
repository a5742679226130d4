/*
 * Plays a song, a medley and a concert in the live screen from MainActivity, and checks that a
 * concert played to its end is recorded in the statistics. Songs are saved with fixed ids so
 * sections can be addressed by SectionId. The UI is driven through the EnPantalla helpers (tocar,
 * esperar, esperarQueNo, ve), which print the semantics tree before failing. The timings rely on
 * the high tempos of the seeded songs, because the engine follows the real clock.
 */
package dev.selvadex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Directo desde MainActivity: tocar una canción, un popurrí y un concierto, y ver en Estadísticas el
 * concierto tocado hasta el final. El motor corre sobre el reloj del sistema, así que los temas son
 * cortos y rápidos.
 */
@RunWith(AndroidJUnit4::class)
class DirectoJobTest {

    /**
     * This is the outer rule, so its repertory is saved before the Compose rule at order 1 starts
     * MainActivity.
     */
    @get:Rule(order = 0)
    val app = AppSembrada {
        // "Son" a 240 BPM en 4/4: cada compás dura un segundo.
        val son = Song(
            id = SongId("son"),
            title = "Son",
            sections = listOf(
                Section(SectionId("intro"), SectionKind.INTRO, "Intro", Duration.Measured(2),
                    chords = listOf(ChordEvent(0, 0, "C"), ChordEvent(1, 0, "G"))),
                Section(SectionId("coro"), SectionKind.CHORUS, "Coro", Duration.Measured(2),
                    chords = listOf(ChordEvent(0, 0, "F"), ChordEvent(1, 0, "C"))),
            ),
            baseTempo = Tempo.of(240),
            baseKey = null,
        )
        // "Chispa": un compás a 400 BPM, el concierto "Corto" se toca entero en poco más de un segundo.
        val chispa = Song(
            id = SongId("chispa"),
            title = "Chispa",
            sections = listOf(Section(SectionId("golpe"), SectionKind.OUTRO, "Golpe", Duration.Measured(1),
                chords = listOf(ChordEvent(0, 0, "E")))),
            baseTempo = Tempo.of(400),
            baseKey = null,
        )
        saveSong.execute(son)
        saveSong.execute(chispa)
        val coro = CreateMedley.SegmentRequest(son.id, SectionId("coro"), SectionId("coro"))
        createMedley.execute(CreateMedley.Input("Ronda", listOf(coro)))
        // Verbena plays Son whole. Corto plays only Chispa, so finishing Corto takes a single
        // short song.
        createEvent.execute(CreateEvent.Input("Verbena", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(son.id)))))
        createEvent.execute(CreateEvent.Input("Corto", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(chispa.id)))))
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun tocarEnDirectoUnaCancionUnPopurriYUnConcierto() {
        entrarEnDirecto("Canciones", "Son")
        rule.ve(hasText("Intro"))

        // The count-in appears first and must disappear before the Intro's first chord, C, is
        // shown. At 240 BPM that takes about one second.
        rule.tocar(hasContentDescription("Reproducir"))
        rule.esperar(hasContentDescription("Cuenta previa", substring = true))
        // Tras el compás de cuenta suena la Intro con su primer acorde.
        rule.esperarQueNo(hasContentDescription("Cuenta previa", substring = true))
        rule.ve(hasContentDescription("Acorde actual: C"), hasText("Intro"))
        // Pausing turns the button back into «Reproducir». The later steps jump section and change
        // tempo while stopped.
        rule.tocar(hasContentDescription("Pausar"))
        rule.esperar(hasContentDescription("Reproducir"))

        // The next section of Son is Coro, whose first chord is F.
        rule.tocar(hasContentDescription("Sección siguiente"))
        rule.esperar(hasText("Coro"))
        rule.ve(hasContentDescription("Acorde actual: F"))
        // One press of «Subir Tempo» is expected to take 240 to 245, a step of 5 BPM.
        rule.tocar(hasContentDescription("Subir Tempo"))
        rule.esperar(hasText("245"))

        // Each return to the repertory is followed by entrarEnDirecto, which reopens the library
        // tab.
        rule.tocar(hasContentDescription("Volver al repertorio"))
        entrarEnDirecto("Popurrís", "Ronda")
        rule.ve(hasText("Ronda"), hasText("Coro"), hasContentDescription("Acorde actual: F"))

        rule.tocar(hasContentDescription("Volver al repertorio"))
        entrarEnDirecto("Conciertos", "Verbena")
        rule.ve(hasText("Verbena"), hasText("Son"), hasText("Intro"))
    }

    @Test
    fun unConciertoTocadoHastaElFinalSaleEnEstadisticas() {
        entrarEnDirecto("Conciertos", "Corto")
        rule.tocar(hasContentDescription("Reproducir"))
        // «Repetir» appearing is taken as the sign that the one-song concert reached its end.
        rule.esperar(hasContentDescription("Repetir"))

        rule.tocar(hasContentDescription("Volver al repertorio"))
        rule.tocar(hasText("Inicio"))
        rule.tocar(hasText("Ver estadísticas"))
        // Statistics must count exactly one run and list Chispa as «completa» in concert Corto. «1
        // vez» is matched as a substring.
        rule.esperar(hasText("1 ejecución en total"))
        rule.ve(hasText("Chispa"), hasText("completa"), hasText("Corto"), hasText("1 vez", substring = true))
    }

    /** Desde la biblioteca, «Tocar» en [titulo] de [pestana]: Directo abre listo para reproducir. */
    private fun entrarEnDirecto(pestana: String, titulo: String) {
        // The «Tocar» button is found by its description, which includes the title. Waiting for
        // «Reproducir» confirms the live screen opened and is idle.
        rule.abrirPestana(pestana)
        rule.tocar(hasContentDescription("Entrar en directo con $titulo"))
        rule.esperar(hasContentDescription("Reproducir"))
    }
}
