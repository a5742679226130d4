/*
 * Converts LAN protocol messages to and from compact JSON text. Each encodeX helper serializes its
 * body to a JSON string and wraps it in a LanEnvelope with the message type name; encode then
 * checks the envelope's coherence and its UTF-8 size. decode runs the same path in reverse: it
 * checks the byte limit and parses the outer object, requires primitive header fields, rebuilds
 * the envelope, and checks coherence and version. It then dispatches on the type name to
 * decodeBody, which parses the nested body. Broken headers give Rejected, while well-formed
 * envelopes with bad bodies or unknown types give Decoded(Unknown), so callers still see the
 * sender, id and seq.
 */
package dev.selvadex.network.protocol

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object LanCodec {
    /**
     * The limit counts UTF-8 bytes, not characters. encode accepts sizes up to and including it
     * and decode rejects only sizes above it, so any text encode returns also passes decode's size
     * check.
     */
    const val MAX_MESSAGE_BYTES = 65_536
    /**
     * One shared configuration is used for every envelope and body, both when writing and when
     * parsing; prettyPrint off keeps output compact, so fewer bytes count against the limit.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        allowStructuredMapKeys = false
        prettyPrint = false
        encodeDefaults = true
        explicitNulls = true
    }

    /**
     * Throws IllegalArgumentException for an incoherent envelope or oversized output. The payload
     * is a String, so it is written as an escaped JSON string: body {"t1":5} becomes
     * "p":"{\"t1\":5}". A null payload is written as JSON null, which decode reads back as a
     * missing body.
     */
    fun encode(envelope: LanEnvelope): String {
        require(envelope.isCoherent()) { "Sobre incoherente: $envelope" }
        val obj = buildJsonObject {
            put("v", envelope.protocolVersion)
            put("t", envelope.messageType)
            put("id", envelope.messageId)
            put("dev", envelope.deviceId)
            put("epoch", envelope.sessionEpoch)
            put("seq", envelope.seq)
            put("p", envelope.payload)
        }
        val text = json.encodeToString(JsonElement.serializer(), obj)
        // The size is checked on the finished text, but the error message reports characters. For
        // example, 33,000 two-byte characters make 66,000 bytes, so the call fails even though the
        // message says 33000.
        require(text.toByteArray(Charsets.UTF_8).size <= MAX_MESSAGE_BYTES) {
            "Mensaje demasiado grande: ${text.length} caracteres"
        }
        return text
    }

    /**
     * The type is sent as the enum constant's name and decode maps it back with valueOf, so
     * renaming a LanMessageType constant changes the wire format.
     */
    fun encodeSnapshot(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        snapshot: WireSnapshot,
    ): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.STATE.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeSnapshotBody(snapshot),
            ),
        )
    }

    fun encodeCommand(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        command: WireCommand,
    ): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.COMMAND.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeCommandBody(command),
            ),
        )
    }

    /**
     * No payload is passed, so the envelope's own default applies; decode returns Heartbeat
     * without ever reading a body.
     */
    fun encodeHeartbeat(messageId: String, deviceId: String, sessionEpoch: Long, seq: Long): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.HEARTBEAT.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
            ),
        )
    }

    /**
     * A missing note decodes to "", so an absent note and an empty note arrive the same way.
     */
    fun encodeAck(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        ackedMessageId: String,
        accepted: Boolean,
        note: String = "",
    ): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.ACK.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeAckBody(WireAck(ackedMessageId, accepted, note)),
            ),
        )
    }

    /**
     * Code and detail are sent as given. On decode a missing code becomes "ERROR" and a missing
     * detail becomes "".
     */
    fun encodeError(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        code: String,
        detail: String,
    ): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.ERROR.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeErrorBody(WireError(code, detail)),
            ),
        )
    }

    /**
     * The role goes out as the LanRole name, but decode keeps it as a raw string without checking
     * it against LanRole.
     */
    fun encodeHello(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        role: LanRole,
        label: String,
    ): String {
        return encode(
            LanEnvelope(
                messageType = LanMessageType.HELLO.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeHelloBody(WireHello(role.name, label)),
            ),
        )
    }

    /**
     * Only the sender's t1 is carried. decode turns a missing or negative t1 into Unknown.
     */
    fun encodeClockPing(messageId: String, deviceId: String, sessionEpoch: Long, seq: Long, t1: Long): String =
        encode(
            LanEnvelope(
                messageType = LanMessageType.CLOCK_PING.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeClockPingBody(WireClockPing(t1)),
            ),
        )

    /**
     * All three timestamps are sent unchanged. decode needs all three but, unlike the ping, does
     * not check their sign.
     */
    fun encodeClockPong(
        messageId: String,
        deviceId: String,
        sessionEpoch: Long,
        seq: Long,
        pong: WireClockPong,
    ): String =
        encode(
            LanEnvelope(
                messageType = LanMessageType.CLOCK_PONG.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = sessionEpoch,
                seq = seq,
                payload = encodeClockPongBody(pong),
            ),
        )

    /**
     * These short keys (item, occurrence, mtu, tempo) must stay in step with Body.snapshot. A null
     * sectionId is written as JSON null, which Body reads back as null.
     */
    fun encodeSnapshotBody(snapshot: WireSnapshot): String {
        val obj = buildJsonObject {
            put("eventId", snapshot.eventId)
            put("eventTitle", snapshot.eventTitle)
            put("item", snapshot.itemIndex)
            put("occurrence", snapshot.occurrenceIndex)
            put("section", snapshot.sectionId)
            put("measure", snapshot.measureIndex)
            put("mtu", snapshot.mtuInMeasure)
            put("tempo", snapshot.tempoBpm)
            put("playback", snapshot.playback)
            put("finished", snapshot.isFinished)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    /**
     * Keys must match Body.command. Missing numbers decode to -1 or 0, not null.
     */
    fun encodeCommandBody(command: WireCommand): String {
        val obj = buildJsonObject {
            put("kind", command.kind)
            put("section", command.sectionId)
            put("measure", command.measureIndex)
            put("bpm", command.bpm)
            put("at", command.atMasterNanos)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    /**
     * The private body helpers each return compact JSON text that becomes the envelope's "p"
     * string.
     */
    private fun encodeClockPingBody(ping: WireClockPing): String {
        val obj = buildJsonObject { put("t1", ping.t1) }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    private fun encodeClockPongBody(pong: WireClockPong): String {
        val obj = buildJsonObject {
            put("t1", pong.t1)
            put("t2", pong.t2)
            put("t3", pong.t3)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    private fun encodeAckBody(ack: WireAck): String {
        val obj = buildJsonObject {
            put("acked", ack.ackedMessageId)
            put("accepted", ack.accepted)
            put("note", ack.note)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    private fun encodeErrorBody(error: WireError): String {
        val obj = buildJsonObject {
            put("code", error.code)
            put("detail", error.detail)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    private fun encodeHelloBody(hello: WireHello): String {
        val obj = buildJsonObject {
            put("role", hello.role)
            put("label", hello.label)
        }
        return json.encodeToString(JsonElement.serializer(), obj)
    }

    /**
     * Never returns null. Oversized text, a non-object or a missing or wrong-typed header field
     * gives Rejected. Anything past the coherence check comes back as Decoded.
     */
    fun decode(text: String): LanDecodeResult {
        // Size is checked before parsing, so oversized text never reaches the parser.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_MESSAGE_BYTES) {
            return LanDecodeResult.Rejected("Mensaje excesivamente grande")
        }
        // Catching Throwable also covers valid JSON that is not an object: "[1,2]" makes
        // jsonObject throw and yields Rejected.
        val obj: JsonObject = try {
            json.parseToJsonElement(text).jsonObject
        } catch (error: Throwable) {
            return LanDecodeResult.Rejected("Sobre ilegible: ${error.message}")
        }
        // jsonPrimitive throws on objects and arrays, so this pre-check keeps such fields from
        // escaping as exceptions. For example, "p":{"t1":1} is Rejected because bodies must be
        // strings.
        if (listOf("v", "t", "id", "dev", "epoch", "seq", "p").any { obj[it] != null && obj[it] !is JsonPrimitive }) {
            return LanDecodeResult.Rejected("Sobre ilegible: campo no primitivo")
        }
        // A missing, null, non-numeric or out-of-Int-range version is Rejected as missing rather
        // than reported as a mismatch. For example, 3000000000 overflows Int, intOrNull returns
        // null, and the message is Rejected.
        val version = obj["v"]?.jsonPrimitive?.intOrNull()
            ?: return LanDecodeResult.Rejected("Falta la version del protocolo")
        // contentOrNull returns null only for JSON null, so numbers and booleans are taken as
        // text: "id":42 becomes "42".
        val typeName = obj["t"]?.jsonPrimitive?.contentOrNull
            ?: return LanDecodeResult.Rejected("Falta el tipo de mensaje")
        val messageId = obj["id"]?.jsonPrimitive?.contentOrNull
            ?: return LanDecodeResult.Rejected("Falta el identificador de mensaje")
        val deviceId = obj["dev"]?.jsonPrimitive?.contentOrNull
            ?: return LanDecodeResult.Rejected("Falta el dispositivo emisor")
        val epoch = obj["epoch"]?.jsonPrimitive?.longOrNull()
            ?: return LanDecodeResult.Rejected("Falta la epoca de sesion")
        val seq = obj["seq"]?.jsonPrimitive?.longOrNull()
            ?: return LanDecodeResult.Rejected("Falta el numero de secuencia")
        // The body stays optional here; each type's branch decides whether its absence matters.
        val payload = obj["p"]?.jsonPrimitive?.contentOrNull
        val envelope = LanEnvelope(
            protocolVersion = version,
            messageType = typeName,
            messageId = messageId,
            deviceId = deviceId,
            sessionEpoch = epoch,
            seq = seq,
            payload = payload,
        )
        // Coherence is checked before version, so an incoherent envelope is Rejected even if it
        // comes from another protocol version.
        if (!envelope.isCoherent()) return LanDecodeResult.Rejected("Sobre incoherente: $envelope")
        // A foreign version is not rejected. It decodes as an Error carrying VERSION_MISMATCH so
        // the caller can report it, and the detail names 3 as a fixed literal.
        if (!envelope.isVersionCompatible()) {
            return LanDecodeResult.Decoded(
                LanMessage.Error(
                    envelope,
                    WireError(
                        "VERSION_MISMATCH",
                        "Version de protocolo ${envelope.protocolVersion}, esta version habla 3",
                    ),
                ),
            )
        }
        // valueOf needs an exact, case-sensitive constant name. Any other name becomes Unknown
        // with the envelope kept.
        val type = runCatching { LanMessageType.valueOf(typeName) }.getOrNull()
            ?: return LanDecodeResult.Decoded(
                LanMessage.Unknown(envelope, "Tipo de mensaje no conocido: $typeName"),
            )
        // Every type flagged isSessionLifecycle returns Session here without its body being
        // parsed. The when below must still list every constant to stay exhaustive.
        if (type.isSessionLifecycle) return LanDecodeResult.Decoded(LanMessage.Session(envelope))
        return when (type) {
            // snapshot() is called twice on the same parsed object, once to validate and once to
            // build the result, so both calls agree. Missing fields reach validationError as -1, 0
            // or "" rather than null.
            LanMessageType.STATE -> decodeBody(envelope) { body ->
                val problem = body.snapshot().validationError()
                if (problem != null) {
                    LanMessage.Unknown(envelope, "Snapshot invalido: $problem")
                } else {
                    LanMessage.State(envelope, body.snapshot())
                }
            }
            // The same two-step pattern applies to commands: an invalid command becomes Unknown,
            // not Rejected.
            LanMessageType.COMMAND -> decodeBody(envelope) { body ->
                val problem = body.command().validationError()
                if (problem != null) {
                    LanMessage.Unknown(envelope, "Comando invalido: $problem")
                } else {
                    LanMessage.Command(envelope, body.command())
                }
            }
            LanMessageType.HEARTBEAT -> LanDecodeResult.Decoded(LanMessage.Heartbeat(envelope))
            // Zero is allowed but negatives are not: t1 = -5 gives Unknown.
            LanMessageType.CLOCK_PING -> decodeBody(envelope) { body ->
                val t1 = body.obj["t1"]?.jsonPrimitive?.longOrNull()
                if (t1 == null || t1 < 0) {
                    LanMessage.Unknown(envelope, "Sonda de reloj sin marca valida")
                } else {
                    LanMessage.ClockPing(envelope, WireClockPing(t1))
                }
            }
            // Any missing or non-integer timestamp makes the whole pong Unknown.
            LanMessageType.CLOCK_PONG -> decodeBody(envelope) { body ->
                val t1 = body.obj["t1"]?.jsonPrimitive?.longOrNull()
                val t2 = body.obj["t2"]?.jsonPrimitive?.longOrNull()
                val t3 = body.obj["t3"]?.jsonPrimitive?.longOrNull()
                if (t1 == null || t2 == null || t3 == null) {
                    LanMessage.Unknown(envelope, "Respuesta de reloj incompleta")
                } else {
                    LanMessage.ClockPong(envelope, WireClockPong(t1, t2, t3))
                }
            }
            // A blank acked id such as "  " gives Unknown. A missing or non-boolean accepted reads
            // as false, so a damaged ack looks like a refusal.
            LanMessageType.ACK -> decodeBody(envelope) { body ->
                val acked = body.obj["acked"]?.jsonPrimitive?.contentOrNull
                if (acked.isNullOrBlank()) {
                    LanMessage.Unknown(envelope, "ACK sin mensaje confirmado")
                } else {
                    val ack = WireAck(
                        ackedMessageId = acked,
                        accepted = body.obj["accepted"]?.jsonPrimitive?.boolOrNull() ?: false,
                        note = body.obj["note"]?.jsonPrimitive?.contentOrNull ?: "",
                    )
                    LanMessage.Ack(envelope, ack)
                }
            }
            // Missing fields never make an error body Unknown; only a missing or unparseable
            // payload does, through decodeBody.
            LanMessageType.ERROR -> decodeBody(envelope) { body ->
                val error = WireError(
                    code = body.obj["code"]?.jsonPrimitive?.contentOrNull ?: "ERROR",
                    detail = body.obj["detail"]?.jsonPrimitive?.contentOrNull ?: "",
                )
                LanMessage.Error(envelope, error)
            }
            // Empty role and label are accepted as they are.
            LanMessageType.HELLO -> decodeBody(envelope) { body ->
                val hello = WireHello(
                    role = body.obj["role"]?.jsonPrimitive?.contentOrNull ?: "",
                    label = body.obj["label"]?.jsonPrimitive?.contentOrNull ?: "",
                )
                LanMessage.Hello(envelope, hello)
            }
            LanMessageType.JOIN_REQUEST,
            LanMessageType.JOIN_ACCEPTED,
            LanMessageType.REPERTOIRE_ACK,
            LanMessageType.SESSION_END,
            -> LanDecodeResult.Decoded(LanMessage.Session(envelope))
        }
    }

    /**
     * There are three failure stages, all returning Decoded(Unknown): no payload, a payload that
     * is not a JSON object, and an IllegalArgumentException from build. For example, body
     * {"t1":{}} makes jsonPrimitive throw and ends as "Cuerpo ilegible". Any other exception type
     * thrown by build propagates.
     */
    private fun decodeBody(envelope: LanEnvelope, build: (Body) -> LanMessage): LanDecodeResult {
        val payload = envelope.payload
            ?: return LanDecodeResult.Decoded(LanMessage.Unknown(envelope, "Falta el cuerpo del mensaje"))
        val obj: JsonObject = try {
            json.parseToJsonElement(payload).jsonObject
        } catch (error: Throwable) {
            return LanDecodeResult.Decoded(
                LanMessage.Unknown(envelope, "Cuerpo ilegible: ${error.message}"),
            )
        }
        val message: LanMessage = try {
            build(Body(obj))
        } catch (error: IllegalArgumentException) {
            LanMessage.Unknown(envelope, "Cuerpo ilegible: ${error.message}")
        }
        return LanDecodeResult.Decoded(message)
    }

    /**
     * These helpers swallow every exception and return null for wrong types, JSON null and
     * out-of-range numbers, which the callers then treat as missing.
     */
    private fun JsonPrimitive.intOrNull(): Int? = try {
        int
    } catch (_: Throwable) {
        null
    }

    private fun JsonPrimitive.longOrNull(): Long? = try {
        long
    } catch (_: Throwable) {
        null
    }

    private fun JsonPrimitive.boolOrNull(): Boolean? = try {
        boolean
    } catch (_: Throwable) {
        null
    }

    /**
     * Reads a parsed body with fixed fallbacks instead of nulls. A non-primitive field makes
     * jsonPrimitive throw IllegalArgumentException, which decodeBody catches.
     */
    private class Body(val obj: JsonObject) {
        /**
         * Indices default to -1, tempo to 0, strings to "" and finished to false. section is null
         * when absent or JSON null.
         */
        fun snapshot(): WireSnapshot = WireSnapshot(
            eventId = obj["eventId"]?.jsonPrimitive?.contentOrNull ?: "",
            eventTitle = obj["eventTitle"]?.jsonPrimitive?.contentOrNull ?: "",
            itemIndex = obj["item"]?.jsonPrimitive?.intOrNull() ?: -1,
            occurrenceIndex = obj["occurrence"]?.jsonPrimitive?.intOrNull() ?: -1,
            sectionId = obj["section"]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull,
            measureIndex = obj["measure"]?.jsonPrimitive?.intOrNull() ?: -1,
            mtuInMeasure = obj["mtu"]?.jsonPrimitive?.intOrNull() ?: -1,
            tempoBpm = obj["tempo"]?.jsonPrimitive?.intOrNull() ?: 0,
            playback = obj["playback"]?.jsonPrimitive?.contentOrNull ?: "",
            isFinished = obj["finished"]?.jsonPrimitive?.boolOrNull() ?: false,
        )

        /**
         * kind defaults to "", measure to -1, and bpm and at to 0; section is null when absent or
         * JSON null.
         */
        fun command(): WireCommand = WireCommand(
            kind = obj["kind"]?.jsonPrimitive?.contentOrNull ?: "",
            sectionId = obj["section"]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull,
            measureIndex = obj["measure"]?.jsonPrimitive?.intOrNull() ?: -1,
            bpm = obj["bpm"]?.jsonPrimitive?.intOrNull() ?: 0,
            atMasterNanos = obj["at"]?.jsonPrimitive?.longOrNull() ?: 0L,
        )
    }
}
