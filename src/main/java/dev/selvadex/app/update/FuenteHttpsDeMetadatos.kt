package dev.selvadex.app.update

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

private const val ETIQUETA = "Actualizaciones"

/**
 * Baja la descripción publicada con `HttpURLConnection`, acotada en tiempo y en bytes, sin
 * seguir redireccionamientos.
 */
class FuenteHttpsDeMetadatos(
    private val tiempoLimiteMs: Int = 15000,
    private val limiteDeBytes: Int = 64 * 1024,
    private val agente: String = "ObyStructure/19",
) : FuenteDeMetadatos {

    /**
     * Blocking I/O runs on the IO dispatcher; every failure becomes null except cancellation.
     */
    override suspend fun descargar(url: String): String? = withContext(Dispatchers.IO) {
        val conexion = try {
            URL(url).openConnection() as? HttpURLConnection
        } catch (e: CancellationException) {
            // Nunca se traga la cancelación: debe propagarse para que la corrutina rompa a tiempo.
            throw e
        } catch (e: Exception) {
            Log.w(ETIQUETA, "no se pudo preparar la conexion: ${e.javaClass.simpleName}: ${e.message}")
            return@withContext null
        } ?: run {
            Log.w(ETIQUETA, "la URL no produce una HttpURLConnection")
            return@withContext null
        }
        try {
            conexion.requestMethod = "GET"
            conexion.connectTimeout = tiempoLimiteMs
            conexion.readTimeout = tiempoLimiteMs
            // Un redireccionamiento no se sigue.
            conexion.instanceFollowRedirects = false
            conexion.useCaches = false
            conexion.setRequestProperty("Accept", "application/json")
            conexion.setRequestProperty("Cache-Control", "no-cache")
            conexion.setRequestProperty("User-Agent", agente)

            // Any non-200 status, including an unfollowed 3xx, yields null without reading the
            // body.
            if (conexion.responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(ETIQUETA, "el servidor respondio ${conexion.responseCode}; no se interpreta")
                return@withContext null
            }
            // Primera barrera: lo que la cabecera declara. La segunda, abajo, lo que de verdad entre.
            val declarado = conexion.contentLengthLong
            // contentLengthLong is -1 when the header is absent, so an unknown length passes here
            // and only the read cap applies.
            if (declarado > limiteDeBytes) {
                Log.w(ETIQUETA, "el servidor declara $declarado bytes; tope $limiteDeBytes")
                return@withContext null
            }
            conexion.inputStream.use { leerConLimite(it, limiteDeBytes) }
                ?: run {
                    Log.w(ETIQUETA, "el cuerpo supera el tope de $limiteDeBytes bytes")
                    null
                }
        } catch (e: CancellationException) {
            throw e // ver arriba: la cancelación atraviesa, nunca se devuelve como un `null` vivo.
        } catch (e: Exception) {
            Log.w(ETIQUETA, "no se pudo descargar el metadato: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            // Runs on every exit after the connection exists, including the early null returns.
            conexion.disconnect()
        }
    }

    /** Lee el flujo contando: más allá del tope devuelve nulo y no se trata el cuerpo. */
    private fun leerConLimite(entrada: InputStream, limite: Int): String? {
        val salida = ByteArrayOutputStream()
        val bloque = ByteArray(8192)
        var total = 0
        while (true) {
            val leido = entrada.read(bloque)
            if (leido < 0) break
            total += leido
            // Checked before writing, so at most limite bytes are buffered; with limite 65536, a
            // 65537-byte body returns null.
            if (total > limite) return null
            salida.write(bloque, 0, leido)
        }
        // Decoded only after the whole read, so a multi-byte UTF-8 character split across
        // 8192-byte blocks stays intact.
        return salida.toByteArray().toString(Charsets.UTF_8)
    }
}
