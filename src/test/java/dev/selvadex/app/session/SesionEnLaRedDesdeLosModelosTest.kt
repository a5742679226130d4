package dev.selvadex.app.session

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.app.local.AndroidLocalPreferences
import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.usecase.ImportEvent
import dev.selvadex.audio.AudioTrackTimeAudio
import dev.selvadex.data.RepertorioDePrueba.cancion
import dev.selvadex.data.RepertorioDePrueba.concierto
import dev.selvadex.data.RepertorioDePrueba.otra
import dev.selvadex.data.RepertorioDePrueba.popurri
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomRepertoireQuery
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.serialization.CanonicalJson
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.session.resolverElAnuncio
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Un director y un músico, cada uno con su SessionViewModel y sus dependencias, en la misma JVM y
 * sobre la misma base de datos: la sesión va por 127.0.0.1 y TLS, y el anuncio NSD se le entrega
 * al músico como lo resolvería el sistema.
 */
@RunWith(AndroidJUnit4::class)
class SesionEnLaRedDesdeLosModelosTest {

    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    private val db = abrirObyDatabase()
    private val songs = RoomSongRepository(db)
    private val medleys = RoomMedleyRepository(db)
    private val events = RoomEventRepository(db)
    private val reloj = object : MonotonicTimeSource {
        override fun nanoTime(): Long = System.nanoTime()
    }

    init {
        runBlocking {
            songs.save(cancion)
            songs.save(otra)
            medleys.save(popurri)
            events.save(concierto)
        }
    }

    private val director = SessionViewModel(dependencias("director-1", "Pixel de Ana", "Ana"))
    private val musico = SessionViewModel(dependencias("musico-1", "Pixel de Luis", "Luis"))

    @After
    fun cerrar() {
        musico.closeEverything()
        director.closeEverything()
        db.close()
    }

    @Test
    fun elDirectorAdmiteAlMusicoQueSigueSuMusicaHastaQueTerminaLaSesion() {
        val sesion = crearYEncontrarLaSesion()
        assertEquals(CONTRASENA, director.state.value.sessionPassword)
        assertEquals("Ensayo del jueves", sesion.label)

        musico.setSessionPasswordInput(CONTRASENA)
        musico.join(sesion)
        esperar { director.state.value.pending.isNotEmpty() && musico.state.value.isPendingApproval }
        val solicitud = director.state.value.pending.single()
        assertEquals("Luis", solicitud.displayName)

        director.approve(solicitud.fingerprint)
        esperar { musico.state.value.live != null && director.state.value.readyCount == 1 }
        assertEquals(concierto.title, musico.state.value.eventTitle)
        assertEquals(director.state.value.repertoireHash, musico.state.value.repertoireHash)
        assertTrue(musico.state.value.log.any { it.startsWith("Repertorio verificado") })

        // El primer mensaje de coordinación solo le da al músico la época del director: se dirige
        // tras el primer latido, como haría quien dirige al ver entrar al músico.
        esperar { (musico.state.value.status?.counters?.receivedByType?.get("HEARTBEAT") ?: 0L) > 0L }
        director.command(SessionCommand.Play)
        esperar { director.state.value.live?.isPlaying == true && musico.state.value.live?.isPlaying == true }
        assertTrue(director.state.value.log.any { it == "Propagada a 1 músico(s) con instante común" })

        director.endSession()
        esperar { director.state.value.role == SessionRoleChoice.NONE }
        esperar { musico.state.value.log.any { it.startsWith("El director ha terminado la sesión") } }
        assertEquals(null, director.state.value.status)
    }

    @Test
    fun unaContrasenaEquivocadaSeLeMuestraAlMusico() {
        val sesion = crearYEncontrarLaSesion()

        musico.setSessionPasswordInput("otraclave99")
        musico.join(sesion)
        esperar { musico.state.value.error != null }

        assertEquals("La contraseña no es la de esta sesión", musico.state.value.error)
        assertEquals(null, musico.state.value.live)
        assertTrue(director.state.value.pending.isEmpty())
    }

    /**
     * Quien dirige crea la sesión del concierto con su contraseña; el músico busca y el sistema le
     * resuelve el anuncio del director en 127.0.0.1.
     */
    private fun crearYEncontrarLaSesion(): DiscoveredSession {
        director.selectRole(SessionRoleChoice.DIRECTOR)
        esperar { director.state.value.selectedEventId == concierto.id.value }
        director.setSessionName("Ensayo del jueves")
        director.setSessionPasswordInput(CONTRASENA)
        director.createSession()
        esperar { director.state.value.live != null && director.state.value.sessionPassword.isNotEmpty() }

        musico.selectRole(SessionRoleChoice.PARTICIPANT)
        esperar { musico.state.value.selectedEventId == concierto.id.value }
        musico.startSearching()
        resolverElAnuncio(contexto, "Ensayo del jueves")
        esperar { musico.state.value.discovered.isNotEmpty() }
        return musico.state.value.discovered.single()
    }

    /** Las dependencias de un aparato, armadas como las arma AppContainer sobre la base compartida. */
    private fun dependencias(id: String, etiqueta: String, nombre: String) = SessionDependencies(
        context = contexto,
        deviceId = DeviceId(id),
        deviceLabel = etiqueta,
        userName = nombre,
        sessions = LiveSessionGateway(events, songs, medleys, reloj),
        audio = AudioTrackTimeAudio(contexto),
        timeSource = reloj,
        repertoire = RoomRepertoireQuery(db),
        events = events,
        songs = songs,
        medleys = medleys,
        codec = CanonicalJson,
        precuenta = AndroidLocalPreferences(contexto),
        importEvent = ImportEvent(events, songs, medleys, CanonicalJson, RoomTransactionScope(db)),
    )

    /**
     * Deja correr el hilo principal (los modelos viven en él) y su reloj, que es también el de
     * `System.nanoTime` bajo Robolectric, mientras los hilos de red trabajan de verdad.
     */
    private fun esperar(condicion: () -> Boolean) {
        val principal = shadowOf(Looper.getMainLooper())
        repeat(1_500) {
            if (condicion()) return
            principal.idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        check(condicion()) { "No llegó a tiempo; diario del músico: ${musico.state.value.log}" }
    }

    private companion object {
        const val CONTRASENA = "ensayo2024"
    }
}
