package dev.selvadex.app

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.app.session.SessionRoleChoice
import dev.selvadex.app.session.SessionViewModel
import dev.selvadex.data.RepertorioDePrueba.cancion
import dev.selvadex.data.RepertorioDePrueba.concierto
import dev.selvadex.data.RepertorioDePrueba.otra
import dev.selvadex.data.RepertorioDePrueba.popurri
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.LAN_SERVICE_TYPE
import dev.selvadex.network.protocol.instanceNameFor
import dev.selvadex.network.session.resolverElAnuncio
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * La sesión en red (trabajos 15 y 16): quien dirige la monta desde MainActivity; un segundo
 * aparato, la misma app con su propia identidad y su propia base de datos, entra como músico
 * por 127.0.0.1 con el SessionViewModel que le da SessionViewModels.
 */
@RunWith(AndroidJUnit4::class)
class SesionEnRedJobTest {

    @get:Rule(order = 0)
    val app = AppSembrada {
        songs.save(cancion)
        songs.save(otra)
        medleys.save(popurri)
        events.save(concierto)
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    private val aparatoDelMusico = AppContainer(OtroAparato(contexto)).apply { localUser.setDisplayName("Luis") }
    private val modelosDelMusico = ViewModelStore()
    private val musico by lazy {
        ViewModelProvider(modelosDelMusico, SessionViewModels.factory(aparatoDelMusico))[SessionViewModel::class.java]
    }

    @After
    fun cerrar() {
        modelosDelMusico.clear()
        aparatoDelMusico.close()
    }

    @Test
    fun quienDirigeMontaLaSesionAdmiteAlMusicoYLoDirigeHastaTerminar() {
        crearLaSesion()
        // La contraseña se lee en el panel de los músicos; el servicio queda registrado en NSD.
        tocar("Nadie ha entrado todavía")
        esperarTexto(CONTRASENA)
        rule.onNodeWithContentDescription("Cerrar").performClick()
        val nsd = shadowOf(contexto.getSystemService(NsdManager::class.java))
        val anuncio = NsdServiceInfo().apply {
            serviceName = instanceNameFor(concierto.title)
            serviceType = LAN_SERVICE_TYPE
        }
        assertTrue(nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(anuncio)!!)!!.port > 0)

        entrarComoMusico(encontrarLaSesion(), CONTRASENA)
        aceptarAlMusico()
        tocar("1 músico")
        // La fila del músico se anuncia entera: su nombre y si está listo.
        esperar {
            rule.onAllNodes(hasContentDescription("Luis, listo", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithContentDescription("Cerrar").performClick()

        dirigirYQueElMusicoSiga()
        rule.onNodeWithContentDescription("Acciones de la sesión").performClick()
        tocar("Terminar la sesión")
        tocar("Terminar")
        esperar { musico.state.value.log.any { it.startsWith("El director ha terminado la sesión") } }
    }

    @Test
    fun elMusicoEntraConLaContrasenaRecibeElConciertoQueNoTeniaYSigueAlDirector() {
        crearLaSesion()
        val sesion = encontrarLaSesion()

        entrarComoMusico(sesion, "otraclave99")
        esperar { musico.state.value.error != null }
        assertEquals("La contraseña no es la de esta sesión", musico.state.value.error)

        assertNull(runBlocking { aparatoDelMusico.events.byId(concierto.id) })
        entrarComoMusico(sesion, CONTRASENA)
        esperar { musico.state.value.isPendingApproval }
        aceptarAlMusico()
        esperar { musico.state.value.live != null }
        assertTrue(musico.state.value.log.any { it.startsWith("Repertorio verificado") })
        assertEquals(concierto.title, runBlocking { aparatoDelMusico.events.byId(concierto.id) }?.title)
        assertEquals(concierto.title, musico.state.value.eventTitle)

        dirigirYQueElMusicoSiga()
    }

    /** Inicio → Sesión en red → Dirigir: el concierto sembrado, la contraseña y «Crear la sesión». */
    private fun crearLaSesion() {
        esperarTexto("Sesión en red")
        tocar("Sesión en red")
        esperarTexto("¿Qué vas a hacer?")
        tocar("Dirigir")
        // Cada concierto se anuncia como una fila: se elige el sembrado.
        val fila = hasContentDescription("Concierto ${concierto.title}", substring = true)
        esperar { rule.onAllNodes(fila).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(fila).performScrollTo().performClick()
        rule.onNode(hasContentDescription("Concierto ${concierto.title}, 2 temas, elegido")).assertExists()
        rule.onNode(hasSetTextAction() and hasContentDescription("Contraseña de la sesión")).performTextInput(CONTRASENA)
        rule.onNodeWithText("Crear la sesión").performScrollTo().performClick()
        esperarTexto("Nadie ha entrado todavía")
    }

    /** El músico busca y el sistema le resuelve el anuncio de quien dirige. */
    private fun encontrarLaSesion(): DiscoveredSession {
        musico.selectRole(SessionRoleChoice.PARTICIPANT)
        musico.startSearching()
        resolverElAnuncio(contexto, concierto.title)
        esperar { musico.state.value.discovered.isNotEmpty() }
        return musico.state.value.discovered.single()
    }

    private fun entrarComoMusico(sesion: DiscoveredSession, contrasena: String) {
        musico.setSessionPasswordInput(contrasena)
        musico.join(sesion)
    }

    /** Quien dirige ve la solicitud del músico y la acepta. */
    private fun aceptarAlMusico() {
        esperarTexto("Alguien quiere entrar")
        rule.onNodeWithText("Luis").assertExists()
        tocar("Aceptar")
        esperarTexto("1 músico")
    }

    /**
     * Quien dirige arranca cuando el músico tiene su motor abierto y ya le llegó un latido (el
     * primer mensaje de coordinación solo le da la época del director), y el músico suena con él.
     */
    private fun dirigirYQueElMusicoSiga() {
        esperar {
            musico.state.value.live != null &&
                (musico.state.value.status?.counters?.receivedByType?.get("HEARTBEAT") ?: 0L) > 0L
        }
        rule.onNodeWithContentDescription("Reproducir").performClick()
        esperar { musico.state.value.live?.isPlaying == true }
        // La pantalla de quien dirige lo muestra en su siguiente tic, que puede llegar después.
        esperar {
            rule.onAllNodes(hasContentDescription("Pausar"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun tocar(texto: String) {
        rule.onNodeWithText(texto).performClick()
    }

    private fun esperarTexto(texto: String) = esperar {
        rule.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Deja correr el hilo principal y su reloj (el de `System.nanoTime` bajo Robolectric) mientras
     * los hilos de red trabajan de verdad.
     */
    private fun esperar(condicion: () -> Boolean) {
        val principal = shadowOf(Looper.getMainLooper())
        repeat(1_000) {
            if (condicion()) return
            principal.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        check(condicion()) { "No llegó a tiempo; diario del músico: ${musico.state.value.log}" }
    }

    /** Otro aparato en la misma red: la misma app, con sus preferencias y su base de datos. */
    private class OtroAparato(base: Context) : ContextWrapper(base) {
        override fun getApplicationContext(): Context = this

        override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
            super.getSharedPreferences("musico-$name", mode)

        override fun getDatabasePath(name: String): File = super.getDatabasePath("musico-$name")
    }

    private companion object {
        const val CONTRASENA = "ensayo2024"
    }
}
