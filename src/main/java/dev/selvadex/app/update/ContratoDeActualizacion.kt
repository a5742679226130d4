@file:JvmName("ContratoDeActualizacionKt")
@file:JvmMultifileClass

package dev.selvadex.app.update

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * El contrato del metadato de actualizaciones: su forma, sus límites y su veredicto.
 */

/** Prefijo obligatorio de la ruta de las descargas. */
private const val PREFIJO_DE_DESCARGAS = "/descargas/selvadex/"

/**
 * Los estados de distribución conocidos. Un estado que no esté aquí no produce aviso.
 */
internal val ESTADOS_CONOCIDOS = setOf(
    "web-only",
    "play-closed",
    "play-rollout",
    "migration-notice",
    "migration-deadline",
    "web-retired",
    "paused",
)

/**
 * Los estados en los que no se avisa de ninguna publicación.
 */
internal val ESTADOS_SIN_AVISO = setOf("web-retired", "paused")

/** Convierte una primitiva JSON en texto SOLO si de verdad era una cadena. */
internal fun JsonObject.texto(clave: String): String? {
    val valor = this[clave] as? JsonPrimitive ?: return null
    // Numbers, booleans and JSON null have isString false, so they never pass as text.
    return if (valor.isString) valor.content else null
}

/** Convierte una primitiva JSON en int SOLO si de verdad era un número. "3" no vale como 3. */
internal fun JsonObject.entero(clave: String): Int? {
    val valor = this[clave] as? JsonPrimitive ?: return null
    // isString rejects quoted numbers. intOrNull also yields null for decimals or values outside
    // Int range, so those count as missing.
    return if (valor.isString) null else valor.intOrNull
}

/** Convierte una primitiva JSON en long de la misma forma. */
internal fun JsonObject.largo(clave: String): Long? {
    val valor = this[clave] as? JsonPrimitive ?: return null
    return if (valor.isString) null else valor.longOrNull
}

/** El SHA-256 en hexadecimal es estrictamente eso: 64 caracteres hex, ni uno más ni uno menos. */
private val HEXADECIMAL_DE_64 = Regex("^[0-9a-fA-F]{64}$")

/**
 * Devuelve el hexadecimal en minúsculas si y solo si son 64 caracteres hex; si no, nulo.
 * Nada de recortar, nada de rellenar: la forma se acepta EXACTAMENTE o no se acepta.
 */
internal fun hexadecimalDe64(valor: String): String? =
    if (HEXADECIMAL_DE_64.matches(valor)) valor.lowercase() else null

object ContratoDeActualizacion {

    /** Interpreta el cuerpo crudo del metadato contra el contrato, sin encomendarse a nada. */
    fun interpretar(cuerpo: String, instalada: VersionInstalada): Metadato {
        // --- 1) Tamaño, ANTES de abrir el JSON. El tope es sobre los bytes crudos en UTF-8. ---
        if (cuerpo.toByteArray(Charsets.UTF_8).size > TAMANO_MAXIMO_DEL_METADATO) {
            return Metadato.Invalido("el metadato supera los $TAMANO_MAXIMO_DEL_METADATO bytes")
        }

        // --- 2) Forma y tipos. Cualquier JSON malformado acaba aquí, nunca más arriba. ---
        val raiz = try {
            // A well-formed root that is an array or primitive is also rejected, not only broken
            // JSON.
            Json.parseToJsonElement(cuerpo) as? JsonObject
                ?: return Metadato.Invalido("la raiz no es un objeto JSON")
        } catch (e: Exception) {
            // kotlinx lanza una excepción para el JSON roto; se traga aquí.
            return Metadato.Invalido("no es JSON valido")
        }

        val schemaVersion = raiz.entero("schemaVersion")
            ?: return Metadato.Invalido("falta «schemaVersion» o no es un numero")
        if (schemaVersion != 1) {
            return Metadato.Invalido("«schemaVersion» $schemaVersion no esta soportada")
        }

        val appId = raiz.texto("appId")
            ?: return Metadato.Invalido("falta «appId» o no es texto")
        if (appId != instalada.appId) {
            return Metadato.Invalido("«appId» es de otra aplicacion")
        }

        // --- 3) Estado de distribución. "state" cuelga DENTRO de "distribution". Sin estado se
        //        sigue adelante; un estado desconocido o sin aviso no produce aviso.
        val estado = (raiz["distribution"] as? JsonObject)?.texto("state")
        // State is judged before "latest", so a paused or retired state gives SinAviso even when
        // "latest" is absent or malformed. A missing "distribution", or a non-text "state", counts
        // as no state.
        if (estado != null) {
            if (estado !in ESTADOS_CONOCIDOS) {
                return Metadato.SinAviso("estado no reconocido: $estado")
            }
            if (estado in ESTADOS_SIN_AVISO) {
                return Metadato.SinAviso("la entrega web esta en «$estado»")
            }
        }

        // --- 4) La publicación más reciente. ---
        val latest = raiz["latest"] as? JsonObject
            ?: return Metadato.Invalido("falta «latest» o no es un objeto")

        val versionCode = latest.entero("versionCode")
            ?: return Metadato.Invalido("falta «latest.versionCode» o no es un numero")
        if (versionCode <= 0) return Metadato.Invalido("«latest.versionCode» no es positivo")

        val versionName = latest.texto("versionName")?.takeIf { it.isNotBlank() }
            ?: return Metadato.Invalido("falta «latest.versionName» o esta vacio")

        // minSdk is optional. A value that is not an integer is treated as absent rather than
        // invalid, which skips the API check below.
        val minSdk = latest.entero("minSdk")
        if (minSdk != null && minSdk <= 0) return Metadato.Invalido("«latest.minSdk» no es positivo")

        // --- 5) El APK que se anuncia, y antes incluso de pensar en ofrecerlo, su firma. ---
        val apk = latest["apk"] as? JsonObject
            ?: return Metadato.Invalido("falta «latest.apk» o no es un objeto")

        val urlCruda = apk.texto("url")
            ?: return Metadato.Invalido("«latest.apk.url» no es un enlace de descarga permitido")
        val enlace = enlacePermitido(urlCruda)
            ?: return Metadato.Invalido("«latest.apk.url» no es un enlace de descarga permitido")

        val sha256 = apk.texto("sha256")
            ?: return Metadato.Invalido("«latest.apk.sha256» no es un SHA-256")
        val sha256Normalizado = hexadecimalDe64(sha256)
            ?: return Metadato.Invalido("«latest.apk.sha256» no es un SHA-256")

        val sizeBytes = apk.largo("sizeBytes")
            ?: return Metadato.Invalido("falta «latest.apk.sizeBytes» o no es un numero")
        // Accepts 1 to 209,715,200 bytes inclusive (200 × 1,048,576). A size of zero is rejected.
        if (sizeBytes !in 1..TAMANO_MAXIMO_DEL_APK) {
            return Metadato.Invalido("«latest.apk.sizeBytes» esta fuera de rango")
        }

        val certificado = apk.texto("signingCertSha256")
            ?: return Metadato.Invalido("«latest.apk.signingCertSha256» no es un SHA-256")
        val certificadoNormalizado = hexadecimalDe64(certificado)
            ?: return Metadato.Invalido("«latest.apk.signingCertSha256» no es un SHA-256")
        // The announced value is already lowercase. ignoreCase lets the installed fingerprint be
        // stored in either case.
        if (!certificadoNormalizado.equals(instalada.certificadoSha256, ignoreCase = true)) {
            return Metadato.Invalido("el APK anunciado esta firmado con otro certificado")
        }

        // --- 6) Compatibilidad con ESTE Android. No se avisa de una app que luego no se instala. ---
        if (minSdk != null && minSdk > instalada.apiDeAndroid) {
            // This check comes after the signature check. A wrong certificate is therefore always
            // Invalido, even when the SDK is too low.
            return Metadato.SinAviso("la version publicada exige Android API $minSdk")
        }

        return Metadato.Valido(
            Publicacion(
                versionCode,
                versionName,
                enlace,
                sha256Normalizado,
                sizeBytes,
                minSdk,
            ),
        )
    }

    /** De un metadato ya interpretado sale el veredicto que verá el usuario. */
    fun decidir(metadato: Metadato, instalada: VersionInstalada): ResultadoDeComprobacion =
        when (metadato) {
            is Metadato.Valido ->
                if (metadato.publicada.versionCode > instalada.versionCode) {
                    // Strictly greater. An equal or older published code gives AlDia, reporting
                    // the server's version.
                    ResultadoDeComprobacion.Disponible(metadato.publicada)
                } else {
                    ResultadoDeComprobacion.AlDia(
                        metadato.publicada.versionCode,
                        metadato.publicada.versionName,
                    )
                }

            is Metadato.SinAviso -> ResultadoDeComprobacion.SinAviso

            // Un metadato que no se entiende es un fallo, no una actualización: se calla ese día
            // y a la siguiente apertura se vuelve a probar.
            is Metadato.Invalido -> ResultadoDeComprobacion.Fallo
        }

    /**
     * La URL solo avanza si tiene la forma EXACTA esperada: https://<host de distribución>/
     * descargas/selvadex/<archivo>.apk, sin userinfo, con puerto vacío o 443, sin query, sin
     * fragmento y sin encadenar fragmentos de camino (ni `..` ni `%2e`/`%2f` para llegar por ellos
     * a otra parte del servidor). Devuelve la URL tal como vino, sin reordenar ni decodificar nada.
     */
    private fun enlacePermitido(crudo: String): String? {
        val uri = try {
            URI(crudo)
        } catch (e: Exception) {
            return null
        }
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        // A relative or unparseable authority leaves host null, which never equals the host, so
        // the URL is rejected. The same holds for a null scheme.
        if (!uri.host.equals(HOST_DE_DISTRIBUCION, ignoreCase = true)) return null
        if (uri.userInfo != null) return null
        // -1 means no port was written.
        if (uri.port != -1 && uri.port != 443) return null
        if (uri.rawQuery != null || uri.rawFragment != null) return null

        // La ruta se examina ya decodificada: un %2e%2e disfrazado aparece aquí como «..».
        val ruta = uri.path ?: return null
        if (!ruta.startsWith(PREFIJO_DE_DESCARGAS)) return null
        if (!ruta.endsWith(".apk")) return null
        val rutaMinuscula = ruta.lowercase()
        // The path is already decoded, so a literal "%2e" here means it was double-encoded, for
        // example "%252e". Lowercasing also catches "%2E". Any "..", even inside a file name,
        // rejects the URL.
        if (".." in rutaMinuscula || "%2e" in rutaMinuscula || "%2f" in rutaMinuscula) return null
        return uri.toString()
    }
}
