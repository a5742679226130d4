package dev.selvadex.network.discovery

/**
 * Resultado de descubrimiento de una sesion en la red local: no es
 * documento ni contenido musical, es informacion efimera de red.
 */
data class DiscoveredSession(
    /** Nombre del servicio tal como se anuncia. */
    val serviceName: String,
    val host: String,
    val port: Int,
    /** `true` si el anuncio es de SelvaDex. */
    val isOby: Boolean,
    /** Version del protocolo anunciada; `null` si no se anuncia. */
    val protocolVersion: Int? = null,
    /** `true` si la sesion exige canal seguro. */
    val secure: Boolean = false,
    /** Sal en hex para las sesiones seguras. */
    val secretSaltHex: String? = null,
    /** Clave fijada del director (hex). */
    val pinnedDirectorHex: String? = null,
) {

    /** Nombre sin el prefijo `SelvaDex Session` ni espacios o `·` en los bordes. */
    val label: String
        get() = serviceName
            .removePrefix("SelvaDex Session")
            .trim(' ', '·')
}
