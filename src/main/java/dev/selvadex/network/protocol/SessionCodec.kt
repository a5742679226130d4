/*
 * Converts the session lifecycle messages (join request, join accepted, repertoire ack and session
 * end) to and from a JSON body carried as the payload of a LanEnvelope, which LanCodec serializes.
 * Every encoder first writes the four context keys (session, event, epoch, hash), then adds its
 * own fields, and wraps the result with the context epoch and seq 0. decode maps the envelope
 * type, parses the body, validates the context and then the message fields. It reports every
 * rejection as a SessionMessage.Unknown wrapped in Decoded rather than as an error. The private
 * readers turn missing or wrongly typed JSON values into null, which the callers replace with
 * empty strings, zero or false before validation runs.
 */
package dev.selvadex.network.protocol

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

/**
 * Codifica y decodifica los mensajes del ciclo de vida de la sesión que viajan
 * como cuerpo JSON dentro del envelope LAN.
 */
object SessionCodec {

    /**
     * isLenient = false makes parseToJsonElement in readBody reject non-strict JSON such as
     * unquoted keys, and readBody then returns null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        prettyPrint = false
        encodeDefaults = true
        explicitNulls = true
    }

    fun encodeJoinRequest(
        messageId: String,
        deviceId: String,
        context: WireSessionContext,
        request: WireJoinRequest,
    ): String {
        // These keys must match the ones read by readContext and the JOIN_REQUEST branch of
        // decode. If only one side is renamed, the value decodes as an empty string and is left to
        // validationError.
        val body = buildJsonObject {
            put("session", context.sessionId)
            put("event", context.eventId)
            put("epoch", context.epoch)
            put("hash", context.repertoireHash)
            put("role", request.role)
            put("name", request.displayName)
            put("fp", request.clientFingerprint)
            put("proof", request.invitationProof)
            put("grant", request.reconnectGrant)
        }
        // The envelope carries the epoch too, but decode takes the context epoch from the body,
        // not from sessionEpoch. These encoders always send seq 0.
        return LanCodec.encode(
            LanEnvelope(
                messageType = LanMessageType.JOIN_REQUEST.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = context.epoch,
                seq = 0,
                payload = json.encodeToString(JsonElement.serializer(), body),
            ),
        )
    }

    fun encodeJoinAccepted(
        messageId: String,
        deviceId: String,
        context: WireSessionContext,
        accepted: WireJoinAccepted,
    ): String {
        val body = buildJsonObject {
            put("session", context.sessionId)
            put("event", context.eventId)
            put("epoch", context.epoch)
            put("hash", context.repertoireHash)
            put("accepted", accepted.accepted)
            put("reason", accepted.reason)
            put("pending", accepted.pending)
            put("grant", accepted.grant)
            // The info and repertoire objects are written only when they are non-null. On decode
            // an absent key yields a null field.
            accepted.info?.let { info ->
                put("info", buildJsonObject {
                    put("title", info.eventTitle)
                    put("director", info.directorName)
                    put("items", info.itemCount)
                    put("bytes", info.repertoireBytes)
                })
            }
            accepted.repertoire?.let { repertoire ->
                put("repertoire", buildJsonObject {
                    put("hash", repertoire.contentHash)
                    put("payload", repertoire.payload)
                    // The ids go out as a JSON array of string primitives, which stringList reads
                    // back.
                    put("songs", JsonArray(repertoire.songIds.map(::JsonPrimitive)))
                    put("medleys", JsonArray(repertoire.medleyIds.map(::JsonPrimitive)))
                })
            }
        }
        return LanCodec.encode(
            LanEnvelope(
                messageType = LanMessageType.JOIN_ACCEPTED.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = context.epoch,
                seq = 0,
                payload = json.encodeToString(JsonElement.serializer(), body),
            ),
        )
    }

    /**
     * Codifica un [WireJoinAccepted] ya construido. Devuelve el sobre
     * serializado o null si la codificación lo rechaza con
     * [IllegalArgumentException].
     */
    fun encodeJoinAcceptedIfItFits(
        messageId: String,
        deviceId: String,
        context: WireSessionContext,
        accepted: WireJoinAccepted,
    ): String? = try {
        // Only IllegalArgumentException is turned into null. Any other exception from
        // encodeJoinAccepted reaches the caller.
        encodeJoinAccepted(messageId, deviceId, context, accepted)
    } catch (e: IllegalArgumentException) {
        null
    }

    fun encodeRepertoireAck(
        messageId: String,
        deviceId: String,
        context: WireSessionContext,
        ack: WireRepertoireAck,
    ): String {
        val body = buildJsonObject {
            put("session", context.sessionId)
            put("event", context.eventId)
            put("epoch", context.epoch)
            put("hash", context.repertoireHash)
            put("accepted", ack.accepted)
            put("verified", ack.verifiedHash)
            put("reason", ack.reason)
        }
        return LanCodec.encode(
            LanEnvelope(
                messageType = LanMessageType.REPERTOIRE_ACK.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = context.epoch,
                seq = 0,
                payload = json.encodeToString(JsonElement.serializer(), body),
            ),
        )
    }

    fun encodeSessionEnd(
        messageId: String,
        deviceId: String,
        context: WireSessionContext,
        end: WireSessionEnd,
    ): String {
        val body = buildJsonObject {
            put("session", context.sessionId)
            put("event", context.eventId)
            put("epoch", context.epoch)
            put("hash", context.repertoireHash)
            put("reason", end.reason)
        }
        return LanCodec.encode(
            LanEnvelope(
                messageType = LanMessageType.SESSION_END.name,
                messageId = messageId,
                deviceId = deviceId,
                sessionEpoch = context.epoch,
                seq = 0,
                payload = json.encodeToString(JsonElement.serializer(), body),
            ),
        )
    }

    /**
     * Decodifica un sobre genérico. Un tipo desconocido o fuera de la capa de
     * Session no es un error: se devuelve como [SessionMessage.Unknown].
     */
    fun decode(envelope: LanEnvelope): SessionDecodeResult {
        // Matching uses the exact, case-sensitive enum name, so "join_request" finds no entry and
        // becomes Unknown.
        val type = LanMessageType.entries.firstOrNull { it.name == envelope.messageType }
        if (type == null) {
            return SessionDecodeResult.Decoded(
                SessionMessage.Unknown(envelope, "Tipo de mensaje no conocido: ${envelope.messageType}"),
            )
        }
        if (!type.isSessionLifecycle) {
            return SessionDecodeResult.Decoded(
                SessionMessage.Unknown(envelope, "No es un mensaje de Session: ${envelope.messageType}"),
            )
        }
        // readBody yields null when the payload is null, is not valid JSON, or is valid JSON whose
        // top level is not an object, such as "[]" or "5".
        val body = readBody(envelope)
            ?: return SessionDecodeResult.Decoded(
                SessionMessage.Unknown(envelope, "Falta el cuerpo del mensaje de Session"),
            )

        // JOIN_REQUEST y REPERTOIRE_ACK usan la validación relajada del
        // contexto; el resto conserva la validación completa.
        val allowUndeclaredContext =
            envelope.messageType == LanMessageType.JOIN_REQUEST.name ||
                envelope.messageType == LanMessageType.REPERTOIRE_ACK.name
        // The context is validated before the message-specific fields, so a bad context hides any
        // field errors. In that case the log shows only the envelope type, the sender and the
        // envelope epoch.
        val context = readContext(body, allowUndeclared = allowUndeclaredContext)
        if (context == null) {
            Log.w(
                "ObySession",
                "QA-002 contexto no interpretable: tipo=${envelope.messageType} de=${envelope.deviceId} epoch=${envelope.sessionEpoch}",
            )
            return SessionDecodeResult.Decoded(
                SessionMessage.Unknown(envelope, "Contexto de sesión incompleto o incoherente"),
            )
        }

        // A type flagged isSessionLifecycle that has no branch here falls through to else.
        return when (type) {
            LanMessageType.JOIN_REQUEST -> {
                // A missing or non-primitive field becomes "", so validationError alone decides
                // what is acceptable. For example, "role": 5 reads as "5", while "role": {} reads
                // as "".
                val request = WireJoinRequest(
                    role = body["role"]?.let(::text).orEmpty(),
                    displayName = body["name"]?.let(::text).orEmpty(),
                    invitationProof = body["proof"]?.let(::text).orEmpty(),
                    clientFingerprint = body["fp"]?.let(::text).orEmpty(),
                    reconnectGrant = body["grant"]?.let(::text).orEmpty(),
                )
                // This return exits decode directly from the inline let, which skips building the
                // JoinRequest.
                request.validationError()?.let {
                    return SessionDecodeResult.Decoded(
                        SessionMessage.Unknown(envelope, "Solicitud inválida: $it"),
                    )
                }
                SessionDecodeResult.Decoded(SessionMessage.JoinRequest(envelope, context, request))
            }

            LanMessageType.JOIN_ACCEPTED -> {
                // An info value that is not an object is treated the same as an absent one (null)
                // and is not rejected here.
                val info = body["info"]?.let { element ->
                    val nested = runCatching { element.jsonObject }.getOrNull() ?: return@let null
                    WireSessionInfo(
                        eventTitle = nested["title"]?.let(::text).orEmpty(),
                        directorName = nested["director"]?.let(::text).orEmpty(),
                        itemCount = nested["items"]?.let(::number) ?: 0,
                        repertoireBytes = nested["bytes"]?.let(::number) ?: 0,
                    )
                }
                val repertoire = body["repertoire"]?.let { element ->
                    val nested = runCatching { element.jsonObject }.getOrNull() ?: return@let null
                    WireRepertoire(
                        contentHash = nested["hash"]?.let(::text).orEmpty(),
                        payload = nested["payload"]?.let(::text).orEmpty(),
                        songIds = stringList(nested["songs"]),
                        medleyIds = stringList(nested["medleys"]),
                    )
                }
                // An absent or non-boolean accepted or pending value defaults to false, so a
                // malformed reply reads as not accepted.
                val accepted = WireJoinAccepted(
                    accepted = body["accepted"]?.let(::flag) ?: false,
                    reason = body["reason"]?.let(::text).orEmpty(),
                    info = info,
                    repertoire = repertoire,
                    pending = body["pending"]?.let(::flag) ?: false,
                    grant = body["grant"]?.let(::text).orEmpty(),
                )
                // validationError receives info and repertoire after they have already collapsed
                // to null when malformed.
                accepted.validationError()?.let {
                    return SessionDecodeResult.Decoded(
                        SessionMessage.Unknown(envelope, "Respuesta de entrada inválida: $it"),
                    )
                }
                SessionDecodeResult.Decoded(SessionMessage.JoinAccepted(envelope, context, accepted))
            }

            LanMessageType.REPERTOIRE_ACK -> {
                val ack = WireRepertoireAck(
                    accepted = body["accepted"]?.let(::flag) ?: false,
                    verifiedHash = body["verified"]?.let(::text).orEmpty(),
                    reason = body["reason"]?.let(::text).orEmpty(),
                )
                ack.validationError()?.let {
                    return SessionDecodeResult.Decoded(
                        SessionMessage.Unknown(envelope, "Confirmación inválida: $it"),
                    )
                }
                SessionDecodeResult.Decoded(SessionMessage.RepertoireAck(envelope, context, ack))
            }

            LanMessageType.SESSION_END -> {
                // SESSION_END has no field validation. A missing reason decodes as an empty string
                // and the message is still delivered.
                val end = WireSessionEnd(reason = body["reason"]?.let(::text).orEmpty())
                SessionDecodeResult.Decoded(SessionMessage.SessionEnd(envelope, context, end))
            }

            else -> SessionDecodeResult.Decoded(
                SessionMessage.Unknown(envelope, "Tipo no soportado en este punto: ${envelope.messageType}"),
            )
        }
    }

    private fun readBody(envelope: LanEnvelope): JsonObject? {
        val payload = envelope.payload ?: return null
        return runCatching { json.parseToJsonElement(payload).jsonObject }
            .getOrNull()
    }

    /**
     * Returns null instead of a context when validation fails. An absent or non-numeric epoch
     * reads as 0L before it is checked.
     */
    private fun readContext(
        body: JsonObject,
        allowUndeclared: Boolean,
    ): WireSessionContext? {
        val context = WireSessionContext(
            sessionId = body["session"]?.let(::text).orEmpty(),
            eventId = body["event"]?.let(::text).orEmpty(),
            epoch = body["epoch"]?.let(::longOrNull) ?: 0L,
            repertoireHash = body["hash"]?.let(::text).orEmpty(),
        )
        // The relaxed check applies only to JOIN_REQUEST and REPERTOIRE_ACK, which decode selects
        // through allowUndeclared. All other types use the full validationError.
        val failure = if (allowUndeclared) context.joinRequestValidationError() else context.validationError()
        // Only the first 12 characters of the hash are logged.
        if (failure != null) Log.w("ObySession", "QA-002 contexto INVALIDO: session='${context.sessionId}' event='${context.eventId}' hash='${context.repertoireHash.take(12)}' epoch=${context.epoch} allowUndeclared=$allowUndeclared motivo='$failure'")
        return if (failure == null) context else null
    }

    /**
     * Returns null for JsonNull and, through the caught exception from jsonPrimitive, for objects
     * and arrays. Numbers and booleans return their literal text, so true becomes "true".
     */
    private fun text(element: JsonElement): String? =
        if (element is JsonNull) null
        else runCatching { element.jsonPrimitive.contentOrNull }.getOrNull()

    /**
     * Any non-primitive value or unparsable number becomes null, and the caller picks the default.
     */
    private fun number(element: JsonElement): Int? =
        runCatching { element.jsonPrimitive.int }.getOrNull()

    /**
     * A non-primitive element, or one whose content is not a boolean, becomes null.
     */
    private fun flag(element: JsonElement): Boolean? =
        runCatching { element.jsonPrimitive.boolean }.getOrNull()

    /**
     * The epoch is read as Long, so values above the Int range are kept.
     */
    private fun longOrNull(element: JsonElement): Long? =
        runCatching { element.jsonPrimitive.long }.getOrNull()

    /**
     * An absent or non-array element gives an empty list. Null and nested entries are dropped one
     * by one, so ["a", null, {}, 3] gives ["a", "3"].
     */
    private fun stringList(element: JsonElement?): List<String> {
        if (element == null) return emptyList()
        return runCatching { element.jsonArray.mapNotNull(::text) }.getOrElse { emptyList() }
    }
}
