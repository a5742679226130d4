/*
 * Round-trips messages through LanCodec and SessionCodec and checks the reason given for each
 * rejected input. LanCodec turns text into an envelope and a typed body; session messages come out
 * as LanMessage.Session, and SessionCodec decodes their envelope a second time, which sesionDe
 * chains. Text that cannot be read as an envelope comes back as Rejected. A well-formed envelope
 * whose body fails validation still decodes, as an Unknown message that carries the reason.
 */
package dev.selvadex.network.protocol

import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** LanCodec y SessionCodec: leen lo que escriben y rechazan lo que no es un mensaje. */
@RunWith(AndroidJUnit4::class)
class CodecsTest {

    /**
     * One session context shared by the session tests; a copy with an empty sessionId serves as
     * the incomplete case.
     */
    private val contexto = WireSessionContext("oby-director-1-1", "concierto-1", 1, "ab".repeat(32))

    @Test
    fun lanCodecLeeElEstadoYLaOrdenQueEscribe() {
        // A snapshot whose fields pass validation, unlike sinTempo below.
        val estado = WireSnapshot("concierto-1", "Ensayo", 2, 1, "estribillo", 7, 120, 96, "PLAYING", false)
        // copy sets a master time on the seek command, so the round trip also covers that field.
        val orden = WireCommand.seek("puente", 3).copy(atMasterNanos = 5_000_000_000L)

        val leido = LanCodec.decode(LanCodec.encodeSnapshot("m-1", "director-1", 1, 4, estado))
        val mensaje = (leido as LanDecodeResult.Decoded).message as LanMessage.State
        assertEquals(estado, mensaje.body)
        // The decoded envelope carries version 3, the type STATE, the identifiers passed to
        // encodeSnapshot, and a payload equal to encodeSnapshotBody's output.
        assertEquals(LanEnvelope(3, "STATE", "m-1", "director-1", 1, 4, LanCodec.encodeSnapshotBody(estado)), mensaje.envelope)

        val leida = LanCodec.decode(LanCodec.encodeCommand("m-2", "director-1", 1, 5, orden))
        assertEquals(orden, ((leida as LanDecodeResult.Decoded).message as LanMessage.Command).body)
    }

    @Test
    fun lanCodecRechazaUnSobreMalFormado() {
        // Truncated JSON is rejected before any body is read.
        assertTrue(LanCodec.decode("{\"v\":3,\"t\":\"STATE\"") is LanDecodeResult.Rejected)
        // Sin número de secuencia.
        assertEquals(
            LanDecodeResult.Rejected("Falta el numero de secuencia"),
            LanCodec.decode("""{"v":3,"t":"HEARTBEAT","id":"m-1","dev":"director-1","epoch":1}"""),
        )
        // Un estado con tempo cero no llega como estado.
        val sinTempo = WireSnapshot("concierto-1", "Ensayo", 0, 0, null, 0, 0, 0, "PLAYING", false)
        // The envelope is valid, so decoding succeeds, but the body fails validation and comes
        // back as Unknown with a reason.
        val leido = (LanCodec.decode(LanCodec.encodeSnapshot("m-1", "director-1", 1, 1, sinTempo)) as LanDecodeResult.Decoded).message
        assertEquals("Snapshot invalido: tempoBpm no positivo (0)", (leido as LanMessage.Unknown).reason)
    }

    @Test
    fun sessionCodecLeeLaSolicitudYLaAceptacionQueEscribe() {
        val solicitud = WireJoinRequest("PARTICIPANT", "Ana", "1f".repeat(32), "2e".repeat(32))
        val aceptada = WireJoinAccepted(
            accepted = true,
            info = WireSessionInfo("Ensayo", "Director", 3, 512),
            repertoire = WireRepertoire("ab".repeat(32), "{\"id\":\"concierto-1\"}", listOf("cancion-1", "cancion-2")),
            grant = "3d".repeat(32),
        )

        // The device id passed to the encoder comes back in the envelope, and the context and body
        // round-trip unchanged.
        val pide = sesionDe(SessionCodec.encodeJoinRequest("m-1", "musico-1", contexto, solicitud)) as SessionMessage.JoinRequest
        assertEquals(contexto, pide.context)
        assertEquals(solicitud, pide.body)
        assertEquals("musico-1", pide.envelope.deviceId)

        val acepta = sesionDe(SessionCodec.encodeJoinAccepted("m-2", "director-1", contexto, aceptada)) as SessionMessage.JoinAccepted
        assertEquals(contexto, acepta.context)
        assertEquals(aceptada, acepta.body)
    }

    @Test
    fun sessionCodecRechazaUnCuerpoMalFormado() {
        // The payload is a JSON array, not an object, so there is no body to read.
        val sinCuerpo = LanEnvelope(messageType = "JOIN_REQUEST", messageId = "m-1", deviceId = "musico-1", sessionEpoch = 1, seq = 0, payload = "[1,2]")
        assertEquals(
            SessionMessage.Unknown(sinCuerpo, "Falta el cuerpo del mensaje de Session"),
            (SessionCodec.decode(sinCuerpo) as SessionDecodeResult.Decoded).message,
        )
        // Aceptada pero sin repertorio.
        val incompleta = SessionCodec.encodeJoinAccepted(
            "m-2", "director-1", contexto, WireJoinAccepted(accepted = true, info = WireSessionInfo("Ensayo", "Director", 1, 10)),
        )
        // An acceptance without a repertoire fails body validation and decodes as Unknown.
        assertEquals(
            "Respuesta de entrada inválida: aceptado sin repertorio",
            (sesionDe(incompleta) as SessionMessage.Unknown).reason,
        )
        // Un contexto sin sesión no se atiende.
        val sinSesion = SessionCodec.encodeSessionEnd("m-3", "director-1", contexto.copy(sessionId = ""), WireSessionEnd("fin"))
        // An empty sessionId makes the context incomplete, so the message decodes as Unknown
        // instead of a session end.
        assertEquals("Contexto de sesión incompleto o incoherente", (sesionDe(sinSesion) as SessionMessage.Unknown).reason)
    }

    /** Un sobre de sesión pasa primero por LanCodec y luego por SessionCodec, como en la red. */
    private fun sesionDe(texto: String): SessionMessage {
        // Each cast throws ClassCastException if a step does not yield a decoded session message,
        // which fails the calling test.
        val sobre = ((LanCodec.decode(texto) as LanDecodeResult.Decoded).message as LanMessage.Session).envelope
        return (SessionCodec.decode(sobre) as SessionDecodeResult.Decoded).message
    }
}
