package dev.selvadex.data.serialization

import dev.selvadex.application.port.ObyBundle
import dev.selvadex.application.port.ObyFileCodecPort
import dev.selvadex.application.port.ObyPackage
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.port.SerializationFailure
import dev.selvadex.application.port.SerializationOutcome
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.validation.ValidationIssue
import java.security.MessageDigest
import java.util.Locale
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Codificador/decodificador del formato `.oby` 1.
 *
 * En los dos sentidos responde un valor de [SerializationOutcome]; en el error trae
 * el motivo en [SerializationFailure] y una explicación que el llamador puede dar al
 * músico.
 *
 * Reglas de lectura que este codificador aplica:
 * - Más de 8192 KB o demasiados elementos -> [SerializationFailure.TOO_LARGE].
 * - JSON ilegible -> [SerializationFailure.MALFORMED_JSON], o
 *   [SerializationFailure.UNSUPPORTED_SCHEMA] si al menos tiene forma de objeto JSON.
 * - Contenedor ajeno -> [SerializationFailure.UNSUPPORTED_SCHEMA].
 * - `format_version` fuera de rango -> [SerializationFailure.UNSUPPORTED_VERSION].
 * - Resumen de integridad que no cuadra -> [SerializationFailure.INTEGRITY_MISMATCH].
 * - Validación del dominio que no cuadra -> [SerializationFailure.DOMAIN_INVARIANT_VIOLATED].
 *
 * Escribir no valida la música. Todo se resuelve en memoria.
 */
public object ObyFileCodec : ObyFileCodecPort {

    public const val MAGIC: String = "SELVADEX"
    public const val FORMAT_VERSION: Int = 1
    public const val MIN_READABLE_VERSION: Int = 1
    public const val INTEGRITY_ALGORITHM: String = "SHA-256"

    private const val MAX_TOTAL_BYTES: Int = 8 * 1024 * 1024
    private const val MAX_SONGS_PER_BUNDLE: Int = 4000
    private const val MAX_MEDLEYS_PER_BUNDLE: Int = 2000
    private const val MAX_EVENTS_PER_BUNDLE: Int = 1000
    /**
     * The per-type maxima add up to 4000 + 2000 + 1000 = 7000. That is above this total, so a
     * bundle can respect every per-type limit and still be refused here.
     */
    private const val MAX_TOTAL_ELEMENTS: Int = 6000

    /**
     * La forma canónica del JSON: indentado, orden de claves = orden de propiedades
     * del DTO y orden de arrays sin tocar. Ese orden alimenta el hash.
     *
     * Las claves desconocidas se ignoran al leer.
     */
    private val json: Json = Json {
        // Each of these settings shapes the bytes that get hashed, because the digest is taken
        // over this instance's output. Changing any of them can change the digest of every file
        // already written, and those files would then fail the integrity check.
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    // --- Codificación ---------------------------------------------------------

    override fun encode(bundle: ObyBundle): SerializationOutcome<String> {
        val payload = ObyPayloadDto(
            songs = bundle.songs.map(DomainToDto::song),
            medleys = bundle.medleys.map(DomainToDto::medley),
            events = bundle.events.map(DomainToDto::event),
        )
        // The digest covers only the payload. Header fields such as rootId, rootTitle, producer
        // and exportedAtEpochMs can change without tripping the integrity check.
        val file = ObyFileDto(
            oby = MAGIC,
            formatVersion = FORMAT_VERSION,
            kind = bundle.rootKind.name,
            rootId = bundle.rootId,
            rootTitle = bundle.rootTitle,
            exportedAtEpochMs = bundle.exportedAtEpochMs,
            producer = bundle.producer,
            payload = payload,
            integrity = ObyIntegrityDto(
                algorithm = INTEGRITY_ALGORITHM,
                value = hashDe(payload),
            ),
        )
        val text = try {
            json.encodeToString(ObyFileDto.serializer(), file)
        } catch (e: SerializationException) {
            // Encadenamos la causa para no perderla, sin detalles técnicos para el usuario.
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "No se pudo escribir el fichero: hay contenido que el formato no admite",
                cause = e,
            )
        }
        // El límite por número de elementos se revisa sobre el contenido que va a salir.
        val sobreElLimite = limiteSuperado(payload)
        // The element limits run after serialization, so a bundle that cannot be written fails
        // with UNSUPPORTED_SCHEMA before its size is considered.
        if (sobreElLimite != null) {
            return SerializationOutcome.Failure(SerializationFailure.TOO_LARGE, sobreElLimite)
        }
        // Red de seguridad final: nunca entregamos fuera un fichero que el propio
        // codificador no sabría volver a leer.
        val bytes = text.toByteArray(Charsets.UTF_8)
        // This is the same byte limit decode enforces, measured the same way in UTF-8 bytes.
        // Anything returned here passes decode's size check.
        if (bytes.size > MAX_TOTAL_BYTES) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.TOO_LARGE,
                message = "El repertorio ocupa ${bytes.size / 1024} KB y el formato admite como " +
                    "maximo ${MAX_TOTAL_BYTES / 1024} KB. Exporta una parte: una cancion, un " +
                    "popurri o un concierto.",
            )
        }
        // Success means only that the size and count limits hold. The music is not validated here,
        // so decode can still refuse this text at step 7.
        return SerializationOutcome.Success(text)
    }

    // --- Decodificación -------------------------------------------------------

    override fun decode(text: String): SerializationOutcome<ObyPackage> {
        // El tamaño se mide en bytes UTF-8, no en caracteres.
        val bytes = text.toByteArray(Charsets.UTF_8).size
        if (bytes > MAX_TOTAL_BYTES) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.TOO_LARGE,
                message = "El archivo ocupa ${bytes / 1024} KB y el máximo que se admite es " +
                    "${MAX_TOTAL_BYTES / 1024} KB.",
            )
        }

        // 1) El contenedor.
        val file: ObyFileDto = try {
            json.decodeFromString(ObyFileDto.serializer(), text)
        } catch (e: SerializationException) {
            // Un texto con forma de objeto JSON se trata como esquema no soportado;
            // lo demás, como un archivo roto o incompleto.
            val recortado = text.trim()
            // The text is trimmed first, so surrounding whitespace does not matter. For example,
            // `[1,2]` or a truncated `{"oby": ...` with no closing brace gives MALFORMED_JSON,
            // while `{"a":1}` with required fields missing gives UNSUPPORTED_SCHEMA.
            val pareceUnObySinLeer = runCatching { json.parseToJsonElement(recortado) }.getOrNull() is JsonObject
            return SerializationOutcome.Failure(
                reason = if (pareceUnObySinLeer) {
                    SerializationFailure.UNSUPPORTED_SCHEMA
                } else {
                    SerializationFailure.MALFORMED_JSON
                },
                message = if (pareceUnObySinLeer) {
                    "El contenido no tiene el formato de un archivo de SelvaDex. Comprueba " +
                        "que has elegido el archivo correcto."
                } else {
                    "El archivo no es válido: puede haber llegado incompleto. Pídelo otra vez."
                },
                cause = e,
            )
        }

        // The magic is checked before the version. A foreign JSON object that carries a
        // format_version is reported as UNSUPPORTED_SCHEMA, not UNSUPPORTED_VERSION.
        if (file.oby != MAGIC) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "Este archivo no es de SelvaDex. Comprueba que es el que te han enviado.",
            )
        }

        // 2) La versión: ni anterior a la mínima legible ni posterior a la actual.
        if (file.formatVersion < MIN_READABLE_VERSION) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_VERSION,
                message = "El archivo se creó con una versión anterior de SelvaDex " +
                    "(${file.formatVersion}) que esta ya no sabe leer.",
            )
        }
        // MIN_READABLE_VERSION and FORMAT_VERSION are both 1, so only version 1 files get past
        // these two checks.
        if (file.formatVersion > FORMAT_VERSION) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_VERSION,
                message = "El archivo se creó con una versión más reciente de SelvaDex " +
                    "(${file.formatVersion}). Actualiza la aplicación para poder abrirlo.",
            )
        }

        // 3) El algoritmo de integridad lo declara el propio fichero: un nombre que
        //    no conocemos es un mecanismo que no existe en esta versión
        //    (UNSUPPORTED_SCHEMA), no un fichero modificado. Por eso va antes del hash.
        if (file.integrity.algorithm != INTEGRITY_ALGORITHM) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "El archivo declara una comprobación de integridad que esta versión " +
                    "no conoce (${file.integrity.algorithm}).",
            )
        }

        // 4) La integridad: un resumen que no cuadra es un fichero que llegó mal o
        //    fue tocado. Se comprueba ANTES de tocar el dominio.
        val hashEsperado = hashDe(file.payload)
        // The expected digest is computed from the payload as decoded and re-encoded, not from the
        // file's raw text. Whitespace, key order and keys this DTO drops do not affect the
        // comparison; only the decoded values do.
        if (!mismoResumen(hashEsperado, file.integrity.value)) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.INTEGRITY_MISMATCH,
                message = "El archivo llegó incompleto o se ha modificado por el camino. Pídelo otra vez.",
            )
        }

        // 5) Límites por número de elementos.
        val sobreElLimite = limiteSuperado(file.payload)
        if (sobreElLimite != null) {
            return SerializationOutcome.Failure(SerializationFailure.TOO_LARGE, sobreElLimite)
        }

        // 6) Materialización al dominio; una invariante rota sale como excepción.
        val songs: List<Song>
        val medleys: List<Medley>
        val events: List<Event>
        // The three lists are built in order, and the first exception stops the rest.
        // IllegalArgumentException and IllegalStateException are what Kotlin's require and check
        // raise.
        try {
            songs = file.payload.songs.map(DtoToDomain::song)
            medleys = file.payload.medleys.map(DtoToDomain::medley)
            events = file.payload.events.map(DtoToDomain::event)
        } catch (e: IllegalArgumentException) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El contenido se puede leer pero incumple una regla musical: ${e.message}",
                cause = e,
            )
        } catch (e: IllegalStateException) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El contenido se puede leer pero incumple una regla musical: ${e.message}",
                cause = e,
            )
        } catch (e: NullPointerException) {
            // Un campo obligatorio llegó en blanco: el fichero viene roto, no es un
            // fallo musical.
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "Al archivo le falta un dato obligatorio.",
                cause = e,
            )
        }

        // 7) Los invariantes globales del repertorio, los que ninguna entidad ve sola.

        // 7a) El tipo declarado debe ser uno conocido.
        val kind = ObyRootKind.entries.firstOrNull { it.name == file.kind }
            ?: return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "El archivo declara un tipo de contenido que esta versión no conoce " +
                    "(${file.kind}).",
            )

        // 7b) La música debe poder ejecutarse: se revalidan los agregados ya
        //     reconstruidos y se filtra por los códigos que impiden la entrada.
        val violaciones = problemasQueImpidenLaEntrada(songs, medleys, events)
        if (violaciones.isNotEmpty()) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El archivo se puede leer pero su música no se puede ejecutar: " +
                    violaciones.joinToString("; ") { descripcionDeImpedimento(it) } +
                    ". No se ha importado nada.",
            )
        }

        // 7c) Ningún identificador de entidad repetido dentro de su tipo.
        val identificadores = buildList {
            // Duplicates are checked within each type only, so a song and a medley may share an id
            // value. Only the first duplicate found is named in the message.
            addAll(repetidos(songs.map { it.id.value }).orEmpty())
            addAll(repetidos(medleys.map { it.id.value }).orEmpty())
            addAll(repetidos(events.map { it.id.value }).orEmpty())
        }
        if (identificadores.isNotEmpty()) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El archivo trae dos entidades con el mismo identificador " +
                    "(${identificadores.first()}), de modo que no se sabe cuál de las dos es.",
            )
        }

        // 7d) Ningún identificador de fila repetido en todo el fichero.
        val filasRepetidas = identificadoresDeFilaRepetidos(songs, medleys, events)
        if (filasRepetidas.isNotEmpty()) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.DOMAIN_INVARIANT_VIOLATED,
                message = "El archivo reutiliza el mismo identificador interno " +
                    "(${filasRepetidas.first()}) en dos sitios distintos, de modo que al " +
                    "guardarlo se perdería uno de los dos.",
            )
        }

        // 7e) La raíz declarada viene en el fichero.
        if (!raizPresente(kind, file.rootId, songs, medleys, events)) {
            return SerializationOutcome.Failure(
                reason = SerializationFailure.UNSUPPORTED_SCHEMA,
                message = "El archivo dice contener '${ObyRootKind.etiqueta(kind).lowercase()}' pero no lo trae.",
            )
        }

        return SerializationOutcome.Success(
            ObyPackage(
                rootKind = kind,
                rootId = file.rootId,
                rootTitle = file.rootTitle,
                songs = songs,
                medleys = medleys,
                events = events,
                exportedAtEpochMs = file.exportedAtEpochMs,
                producer = file.producer,
            )
        )
    }

    // --- Integridad -----------------------------------------------------------

    /**
     * SHA-256 del [ObyPayloadDto] serializado con esta misma instancia canónica.
     *
     * Lo que se hashea son los bytes UTF-8 del JSON; el resultado es la cadena hex
     * en minúsculas.
     */
    private fun hashDe(payload: ObyPayloadDto): String {
        // This must use the same json instance as encode and decode. A different configuration
        // would produce other bytes and a digest that never matches.
        val canonico = json.encodeToString(ObyPayloadDto.serializer(), payload)
        return sha256Hex(canonico.toByteArray(Charsets.UTF_8))
    }

    private val HEX = "0123456789abcdef".toCharArray()

    /** SHA-256 hex en minúsculas de unos bytes. */
    private fun sha256Hex(bytes: ByteArray): String {
        val resumen = MessageDigest.getInstance(INTEGRITY_ALGORITHM).digest(bytes)
        return buildString(resumen.size * 2) {
            for (byte in resumen) {
                // Masking with 0xFF avoids sign extension. Byte 0xAB is -85 as a Byte and 171
                // after masking, so it prints as "a" then "b". Without the mask, `ushr 4` on a
                // negative Int would index far outside HEX.
                val b = byte.toInt() and 0xFF
                append(HEX[b ushr 4]).append(HEX[b and 0x0F])
            }
        }
    }

    /**
     * Comparación en tiempo constante del resumen esperado con el declarado, sin
     * distinguir mayúsculas y sin los espacios que rodeen al declarado.
     */
    private fun mismoResumen(esperado: String, declarado: String): Boolean {
        val fuente = esperado.lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII)
        // Only the declared value is trimmed and lowercased. " ABC…\n" therefore matches "abc…",
        // and a declared value of a different length always compares unequal.
        val objetivo = declarado.trim().lowercase(Locale.ROOT).toByteArray(Charsets.US_ASCII)
        return MessageDigest.isEqual(fuente, objetivo)
    }

    /** El límite duro por bundle: el primero que el contenido rompa, ninguno si pasa. */
    private fun limiteSuperado(payload: ObyPayloadDto): String? {
        val canciones = payload.songs.size
        val popurris = payload.medleys.size
        val eventos = payload.events.size
        // The checks run in this order, so the message names the first limit broken. The total is
        // reached only when every per-type count fits. For example, 3500 songs + 1900 medleys +
        // 900 events = 6300 passes each type but fails the 6000 total.
        return when {
            canciones > MAX_SONGS_PER_BUNDLE ->
                "El archivo trae $canciones canciones y el máximo es $MAX_SONGS_PER_BUNDLE."
            popurris > MAX_MEDLEYS_PER_BUNDLE ->
                "El archivo trae $popurris popurrís y el máximo es $MAX_MEDLEYS_PER_BUNDLE."
            eventos > MAX_EVENTS_PER_BUNDLE ->
                "El archivo trae $eventos conciertos y el máximo es $MAX_EVENTS_PER_BUNDLE."
            canciones + popurris + eventos > MAX_TOTAL_ELEMENTS ->
                "El archivo trae ${canciones + popurris + eventos} elementos y el máximo " +
                    "es $MAX_TOTAL_ELEMENTS."
            else -> null
        }
    }

    /**
     * Los identificadores de un conjunto que se repiten, en el orden del fichero.
     * Null cuando no se repite ninguno.
     */
    private fun repetidos(ids: List<String>): List<String>? {
        val vistos = LinkedHashSet<String>()
        val dos = ArrayList<String>()
        // A value appears once for each extra occurrence after the first. For example, [a, b, a,
        // a] gives [a, a].
        for (id in ids) if (!vistos.add(id)) dos.add(id)
        return dos.ifEmpty { null }
    }

    /**
     * Los identificadores de fila (secciones, cues, segmentos de popurrí, ítems de
     * evento) que se repiten en todo el fichero, cada uno con el prefijo de su tipo.
     */
    private fun identificadoresDeFilaRepetidos(
        songs: List<Song>,
        medleys: List<Medley>,
        events: List<Event>,
    ): List<String> {
        // The prefix keeps each kind in its own namespace, so a section and a cue with the same id
        // value do not collide. A cue in a section and one in defaultCues do collide, and so do
        // two sections with the same id in different songs, because the check spans the whole
        // file.
        val ids = ArrayList<String>()
        for (song in songs) {
            for (section in song.sections) ids.add("section:${section.id.value}")
            for (section in song.sections) for (cue in section.cues) ids.add("cue:${cue.id.value}")
            for (cue in song.defaultCues) ids.add("cue:${cue.id.value}")
        }
        for (medley in medleys) {
            for (segment in medley.segments) ids.add("segment:${segment.id.value}")
        }
        for (event in events) {
            for (item in event.items) ids.add("item:${item.id.value}")
        }
        return repetidos(ids) ?: emptyList()
    }

    /** El aviso humano para un invariante del dominio. */
    private fun descripcionDeImpedimento(issue: ValidationIssue): String = when (issue) {
        is ValidationIssue.ChordOutsideMeasure ->
            "hay un acorde en la posición ${issue.mtuInMeasure} de un compás que solo tiene " +
                "${issue.mtuPerMeasure} posiciones"
        is ValidationIssue.ChordOutsideSection ->
            "hay un acorde en el compás ${issue.chordIndex} de una sección que solo tiene " +
                "${issue.measureCount}"
        is ValidationIssue.InvertedSectionRange ->
            "un popurrí empieza una sección y termina en otra anterior"
        is ValidationIssue.OpenSectionInsideMedley ->
            "un popurrí lleva una sección abierta en medio, y eso deja sin definir " +
                "lo que viene después"
        else -> issue.code
    }

    /**
     * Los códigos de validación que impiden la entrada. Se toman de los propios
     * [ValidationIssue], nunca se reescriben.
     */
    private val CODIGOS_QUE_IMPIDEN_LA_ENTRADA =
        setOf(
            ValidationIssue.ChordOutsideSection("", "", 0, 0).code,
            ValidationIssue.ChordOutsideMeasure("", "", 0, 0, 0).code,
            ValidationIssue.InvertedSectionRange("", "").code,
            ValidationIssue.OpenSectionInsideMedley("", "", "").code,
        )

    private fun problemasQueImpidenLaEntrada(
        songs: List<Song>,
        medleys: List<Medley>,
        events: List<Event>,
    ): List<ValidationIssue> {
        // Mapas por identificador para resolver las referencias entre entidades.
        val songsById = HashMap<SongId, Song>(songs.size.coerceAtLeast(16)).apply {
            songs.forEach { put(it.id, it) }
        }
        val medleysById = HashMap<MedleyId, Medley>(medleys.size.coerceAtLeast(16)).apply {
            medleys.forEach { put(it.id, it) }
        }
        val problemas = ArrayList<ValidationIssue>()
        songs.forEach { problemas += it.validate().issues }
        medleys.forEach { problemas += it.validate(songsById::get).issues }
        events.forEach { problemas += it.validate(songsById::get, medleysById::get).issues }
        // Only these codes block the import. Any other issue returned by validate is dropped here
        // and does not stop decoding.
        return problemas.filter { it.code in CODIGOS_QUE_IMPIDEN_LA_ENTRADA }
    }

    /** La raíz declarada vive dentro del bundle. */
    private fun raizPresente(
        kind: ObyRootKind,
        rootId: String,
        songs: List<Song>,
        medleys: List<Medley>,
        events: List<Event>,
    ): Boolean = when (kind) {
        ObyRootKind.SONG -> songs.any { it.id.value == rootId }
        ObyRootKind.MEDLEY -> medleys.any { it.id.value == rootId }
        ObyRootKind.CONCERT -> events.any { it.id.value == rootId }
        // A repertoire root always passes, whatever rootId says and even when the bundle is empty.
        ObyRootKind.REPERTOIRE -> true
    }
}
