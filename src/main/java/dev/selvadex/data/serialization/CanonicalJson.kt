package dev.selvadex.data.serialization

import dev.selvadex.application.port.ContentCodecPort
import dev.selvadex.application.port.EventPackage
import dev.selvadex.application.port.MedleyPackage
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Codec canonico JSON de [ContentCodecPort].
 *
 * Decodifica en modo **defensivo**: traduce a [SerializationOutcome.Failure] tanto el JSON mal
 * formado y el esquema desconocido como los fallos de version y las invariantes del dominio que
 * salten al materializar.
 */
object CanonicalJson : ContentCodecPort {

    /** Version de esquema que este codec sabe generar. */
    const val SCHEMA_VERSION = 1

    /** Version minima aun legible. */
    const val MIN_READABLE_VERSION = 1

    /**
     * The same configuration encodes and decodes, so every file this codec writes can be read back
     * with the same options.
     */
    private val json = Json {
        prettyPrint = true          // legible a mano
        ignoreUnknownKeys = true    // forward-compat: un campo nuevo no rompe una version vieja
        encodeDefaults = true
        // Null properties are left out of the output, and a missing nullable field decodes as
        // null.
        explicitNulls = false
    }

    override fun encodeSong(song: Song): String =
        json.encodeToString(SongPackageDto(SCHEMA_VERSION, DomainToDto.song(song)))

    override fun decodeSong(text: String): SerializationOutcome<Song> =
        decode(text, SongPackageDto.serializer()) { paquete ->
            checkVersion(paquete.schemaVersion)
            DtoToDomain.song(paquete.song)
        }

    /**
     * Embedded songs are written in list order, and decodeMedley maps them back in the same order.
     */
    override fun encodeMedley(medley: Medley, embeddedSongs: List<Song>): String =
        json.encodeToString(
            MedleyPackageEnvelope(SCHEMA_VERSION, DomainToDto.medley(medley), embeddedSongs.map(DomainToDto::song)),
        )

    override fun decodeMedley(text: String): SerializationOutcome<MedleyPackage> =
        decode(text, MedleyPackageEnvelope.serializer()) { paquete ->
            checkVersion(paquete.schemaVersion)
            MedleyPackage(
                DtoToDomain.medley(paquete.medley),
                paquete.embeddedSongs.map(DtoToDomain::song),
            )
        }

    override fun encodeEvent(event: Event, embeddedSongs: List<Song>, embeddedMedleys: List<Medley>): String =
        json.encodeToString(
            EventPackageDto(
                SCHEMA_VERSION,
                DomainToDto.event(event),
                embeddedSongs.map(DomainToDto::song),
                embeddedMedleys.map(DomainToDto::medley),
            ),
        )

    override fun decodeEvent(text: String): SerializationOutcome<EventPackage> =
        decode(text, EventPackageDto.serializer()) { paquete ->
            checkVersion(paquete.schemaVersion)
            EventPackage(
                DtoToDomain.event(paquete.event),
                paquete.embeddedSongs.map(DtoToDomain::song),
                paquete.embeddedMedleys.map(DtoToDomain::medley),
            )
        }

    /** Rechazo explicito y temprano de esquemas fuera de rango, antes de materializar. */
    private fun checkVersion(version: Int) {
        // With both bounds at 1, only schemaVersion 1 passes. Both 0 and 2 are rejected here,
        // before any domain object is built.
        if (version < MIN_READABLE_VERSION) {
            throw UnsupportedVersionException(version, "schemaVersion $version es anterior a la minima soportada ($MIN_READABLE_VERSION)")
        }
        if (version > SCHEMA_VERSION) {
            throw UnsupportedVersionException(version, "schemaVersion $version es mas reciente que la soportada ($SCHEMA_VERSION). Actualiza la aplicacion.")
        }
    }

    /**
     * Carcasa defensiva comun. Clasifica los modos de fallo del decode sin lanzar:
     * JSON mal formado, esquema/estructura desconocidos, version no soportada y fallos de
     * invariante del dominio.
     */
    private inline fun <reified T : Any, R : Any> decode(
        text: String,
        serializer: KSerializer<T>,
        build: (T) -> R,
    ): SerializationOutcome<R> {
        // Only text that parses as a JSON object counts as an unknown schema. An array, a scalar,
        // empty text or broken syntax counts as malformed JSON.
        val dto = try {
            json.decodeFromString(serializer, text)
        } catch (e: SerializationException) {
            // Un objeto JSON valido pero con otra forma es "esquema desconocido"; el resto, mal formado.
            val esEsquemaDesconocido = runCatching { json.parseToJsonElement(text) }.getOrNull() is JsonObject
            return SerializationOutcome.Failure(
                reason = if (esEsquemaDesconocido) SerializationFailure.UNSUPPORTED_SCHEMA else SerializationFailure.MALFORMED_JSON,
                message = if (esEsquemaDesconocido) {
                    "El contenido no tiene el formato esperado de SelvaDex"
                } else {
                    "El fichero no es un JSON válido: puede estar dañado"
                },
                cause = e,
            )
        }
        // Only the four exception types below become a Failure. Any other exception thrown by
        // build propagates to the caller.
        return try {
            SerializationOutcome.Success(build(dto))
        } catch (e: UnsupportedVersionException) {
            SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_VERSION,
                message = e.message ?: "Version de esquema no soportada",
                cause = e,
            )
        } catch (e: IllegalStateException) {
            // El contenido es sintacticamente valido pero incumple una regla del dominio.
            SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El contenido es legible pero incumple una regla musical: ${e.message}",
                cause = e,
            )
        } catch (e: IllegalArgumentException) {
            // Contenido fuera de rango (p. ej. formula de compas invalida): mismo modo de fallo que el anterior.
            SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El contenido es legible pero incumple una regla musical: ${e.message}",
                cause = e,
            )
        } catch (e: NullPointerException) {
            // Un dato obligatorio ausente se materializa como null donde el tipo no lo admite: esquema desconocido.
            SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "Al contenido le falta un dato obligatorio",
                cause = e,
            )
        }
    }
}
