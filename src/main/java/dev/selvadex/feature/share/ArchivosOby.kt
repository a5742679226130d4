package dev.selvadex.feature.share

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

object ArchivosOby {

    /** Carpeta (bajo cacheDir) donde se dejan los archivos para compartir. */
    const val CARPETA = "compartidos"

    const val MAX_FICHEROS = 10

    /** Resultado de leer el contenido de un URI, con un mensaje utilizable si falla. */
    sealed interface Lectura {
        data class Texto(val contenido: String) : Lectura
        data class Fallo(val mensaje: String) : Lectura
    }

    /**
     * Escribe [contenido] en un archivo llamado [nombre] dentro del caché de la app y lo
     * convierte en un URI compartible vía FileProvider. Se vuelve a llamar al exportar, así que
     * poda los archivos anteriores para que no se acumulen.
     */
    @Throws(IOException::class)
    fun escribirParaCompartir(context: Context, nombre: String, contenido: String): Uri {
        val carpeta = File(context.cacheDir, CARPETA).apply {
            if (!exists() && !mkdirs()) throw IOException("no se pudo crear la carpeta de archivos compartidos")
        }
        // Pruning runs before the new file exists, so the file about to be written is never among
        // those deleted.
        podar(carpeta)
        val archivo = File(carpeta, nombreSeguro(nombre))
        archivo.writeText(contenido, Charsets.UTF_8)
        return FileProvider.getUriForFile(context, autoridadDe(context), archivo)
    }

    /** Lee el texto de [uri] como UTF-8, con un tope de 8 MB y un mensaje legible ante fallo. */
    fun leer(context: Context, uri: Uri): Lectura {
        val entrada: InputStream? = try {
            context.contentResolver.openInputStream(uri)
        } catch (e: SecurityException) {
            // This comes before the general catch so a missing permission gets its own message.
            return Lectura.Fallo("No hay permiso para leer ese archivo.")
        } catch (e: Exception) {
            return Lectura.Fallo("No se ha podido abrir el archivo: ${e.message ?: "error desconocido"}")
        }
        // openInputStream can return null instead of throwing, so this case needs its own message.
        if (entrada == null) {
            return Lectura.Fallo(
                "No se ha podido abrir el archivo. Si lo has recibido por una " +
                    "aplicación de mensajería, guárdalo primero en el móvil e inténtalo otra vez.",
            )
        }
        return try {
            // The cap is 8 * 1024 * 1024 = 8,388,608 bytes. `use` closes the stream even when the
            // cap is exceeded and null is returned.
            val bytes = entrada.use { leerConTope(it, 8 * 1024 * 1024) }
                ?: return Lectura.Fallo("El archivo ocupa más de 8 MB, que es el máximo que admite SelvaDex.")
            Lectura.Texto(String(bytes, Charsets.UTF_8))
        } catch (e: IOException) {
            Lectura.Fallo("No se ha podido leer el archivo: ${e.message ?: "error de lectura"}")
        }
    }

    /** Extrae el URI recibido al abrir un `.oby` o al compartirlo hacia la app. */
    fun uriDeIntent(intent: Intent?): Uri? {
        if (intent == null) return null
        return when (intent.action) {
            Intent.ACTION_VIEW -> intent.data
            // `as? Uri` gives null when EXTRA_STREAM is missing or is not a Uri.
            Intent.ACTION_SEND -> @Suppress("DEPRECATION") intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) as? Uri
            else -> null
        }
    }

    /** Lee [entrada] hasta [tope] bytes; null si supera el tope. */
    private fun leerConTope(entrada: InputStream, tope: Int): ByteArray? {
        // The initial capacity is capped at 64 KB so a small file does not reserve the full 8 MB
        // up front.
        val salida = ByteArrayOutputStream(minOf(tope, 64 * 1024))
        val búfer = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val leídos = entrada.read(búfer)
            // A negative count means end of stream.
            if (leídos <= 0) break
            total += leídos
            // The check runs before writing, so no more than `tope` bytes are ever buffered. A
            // file of exactly `tope` bytes is accepted.
            if (total > tope) return null
            salida.write(búfer, 0, leídos)
        }
        return salida.toByteArray()
    }

    /**
     * Deja solo los `MAX_FICHEROS - 1` más recientes para que, con el que se va a escribir, la
     * carpeta no pase de [MAX_FICHEROS].
     */
    private fun podar(carpeta: File) {
        val más = (carpeta.listFiles() ?: return)
            .sortedByDescending { it.lastModified() }
            .drop(MAX_FICHEROS - 1)
        más.forEach { it.delete() }
    }

    /** Nombre plano y seguro (sin rutas) con extensión `.oby`; no vacío. */
    private fun nombreSeguro(nombre: String): String {
        // Replacing both separators keeps the file inside `carpeta` whatever name is passed in.
        val limpio = nombre.replace('/', '_').replace('\\', '_')
            .filterNot { it.isISOControl() }
            .trim()
        val sinExtensión = if (limpio.endsWith(".oby", ignoreCase = true)) limpio.dropLast(4).take(92) + limpio.takeLast(4) else "${limpio.take(92)}.oby"
        return sinExtensión.ifEmpty { "SelvaDex.oby" }
    }

    /**
     * getUriForFile throws IllegalArgumentException if no FileProvider is registered under this
     * authority or the file is outside its configured paths.
     */
    private fun autoridadDe(context: Context): String = "${context.packageName}.fileprovider"
}
