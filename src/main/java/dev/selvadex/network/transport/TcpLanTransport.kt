package dev.selvadex.network.transport

import android.util.Log
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * [LanTransport] sobre un socket TCP de Wi-Fi local: escritura con
 * `BufferedWriter` y flush explícito, y un hilo lector que entrega cada línea
 * a [LanTransportListener.onMessage].
 *
 * Decisiones:
 * - **Una línea = un mensaje.** Evita reinventar framing sobre el propio
 *   protocolo.
 * - **Cierre idempotente.** [close] se puede llamar desde la UI y desde el
 *   lector; ambos caminos quedan en seguro.
 */
class TcpLanTransport(
    private val socket: Socket,
    override val peerIdentity: String? = null,
) : LanTransport {

    /**
     * The output stream is fetched lazily, on the first send() or close().
     */
    private val writer: BufferedWriter by lazy {
        BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
    }

    private val closed = AtomicBoolean(false)

    override val localDescription: String =
        socket.localSocketAddress.toString()

    val remoteDescription: String =
        socket.inetAddress?.hostAddress ?: "desconocido"

    /**
     * @throws IOException si el socket está cerrado o falla el envío.
     */
    @Throws(IOException::class)
    override fun send(text: String) {
        // This check runs outside the lock. A send that races close() can still reach the writer,
        // and the write failure then surfaces as IOException.
        if (closed.get()) throw IOException("Enlace cerrado")
        // Locking on this keeps the text, the newline and the flush together, so concurrent
        // messages never interleave on the wire.
        synchronized(this) {
            writer.write(text)
            // The newline is the frame delimiter. Text that contains '\n' arrives at the peer as
            // several messages.
            writer.write("\n")
            writer.flush()
        }
    }

    /**
     * Inicia el lector en un hilo dedicado. Devuelve inmediatamente; el
     * [listener.onClosed] se notifica al acabar por error o FIN del peer.
     *
     * No re-entrante: llamarlo dos veces sobre el mismo socket es un bug del
     * llamador, no se valida.
     */
    fun startReading(listener: LanTransportListener) {
        thread(name = "oby-lan-read", isDaemon = true) {
            val reason = try {
                BufferedReader(
                    InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8),
                    8192,
                ).use { reader ->
                    readLines(reader, listener)
                    "cierre del otro extremo"
                }
            } catch (e: IOException) {
                e.message ?: "error de lectura"
            } catch (e: Throwable) {
                // Never let an exception escape the reader thread — it would
                // kill it without the close/listener.onClosed below running,
                // leaving a dead link nothing could see. Network data is
                // untrusted input and malformed frames should cost the peer,
                // not the host.
                e.message ?: "error inesperado"
            }
            // The link is closed before onClosed runs, so the listener only ever sees a dead link.
            // Because close() is idempotent, an earlier close from the UI is harmless here.
            close()
            listener.onClosed(reason)
        }
    }

    private fun readLines(reader: BufferedReader, listener: LanTransportListener) {
        while (true) {
            val line = readBoundedLine(reader) ?: break
            // Empty lines include frames that exceeded MAX_LINE_CHARS, which readBoundedLine
            // returns as "".
            if (line.isEmpty()) continue // tolerate a hostile peer: empty lines count neither as message nor error
            listener.onMessage(line)
        }
    }

    /**
     * Caps the per-line capacity. `BufferedReader.readLine()` grows its
     * buffer without bound; a hostile peer that never sends `\n` turns into
     * OOM. We read char by char and, once the cap is exceeded, consume
     * (discard) until the next `\n` — the offending frame comes back as the
     * empty line (the caller ignores it, no error) without killing the
     * reader.
     *
     * @return the line without `\n`, "" if the frame exceeded the cap, or
     *         null at the end of the stream (same semantics as readLine).
     */
    private fun readBoundedLine(reader: BufferedReader): String? {
        val line = StringBuilder(256)
        var overflow = false
        while (true) {
            // read() is served from the 8192-char buffer of the BufferedReader, so reading char by
            // char does not cost one socket read per char.
            val c = reader.read()
            if (c == -1) {
                // EOF without trailing \n: if we accumulated a partial line,
                // deliver it (same as readLine); if nothing, end.
                if (line.isEmpty() && !overflow) return null
                // At EOF after an overflow, the builder has been emptied, so the result is "" and
                // the caller skips it.
                return line.toString()
            }
            // Unlike readLine(), '\r' is not stripped, so a "\r\n" frame keeps its trailing '\r'.
            if (c == '\n'.code) return if (overflow) "" else line.toString()
            if (overflow) continue // consuming to the next \n
            // A line holds at most MAX_LINE_CHARS (65 536) chars. The 65 537th char before '\n'
            // switches the reader to discard mode.
            if (line.length >= MAX_LINE_CHARS) {
                overflow = true
                line.setLength(0) // free the memory now
                continue
            }
            line.append(c.toChar())
        }
    }

    override fun close() {
        // compareAndSet makes the flush and the socket close run at most once, whichever thread
        // calls first.
        if (closed.compareAndSet(false, true)) {
            // A flush can fail if the peer is already gone. The socket must still be closed, so
            // the failure is swallowed.
            runCatching { writer.flush() }
            runCatching { socket.close() }
        }
    }

    companion object {
        /** Maximum capacity per line; above it, the peer is not behaving. */
        const val MAX_LINE_CHARS = 64 * 1024

        /** Timeout de conexión saliente. */
        const val DEFAULT_CONNECT_TIMEOUT_MS = 4_000

    }

    /**
     * Cliente: conecta con [host]:[port] con timeout de [timeoutMillis],
     * registrando el inicio, el fallo o el éxito de la conexión.
     *
     * @throws IOException si el host no acepta o excede el timeout.
     */
    @Throws(IOException::class)
    constructor(host: String, port: Int, timeoutMillis: Int = DEFAULT_CONNECT_TIMEOUT_MS) : this(
        connectSocket(host, port, timeoutMillis)
    )

}

/** Connects the client socket, logging each step, and hands it to the
 *  constructor; the exception of a failed connect is logged and rethrown. */
private fun connectSocket(host: String, port: Int, timeoutMillis: Int): Socket {
    Log.i("LAN_RETRY_TRACE",
        "CONNECT_START host=$host port=$port thread=${Thread.currentThread().name}")
    val socket = Socket()
    try {
        socket.connect(
            InetSocketAddress(host, port),
            timeoutMillis,
        )
    } catch (e: Exception) {
        Log.w("LAN_RETRY_TRACE",
            "CONNECT_EXCEPTION type=${e.javaClass.simpleName} message=${e.message} host=$host port=$port thread=${Thread.currentThread().name}")
        // The exception is rethrown unchanged, so the secondary constructor fails with the
        // original connect error.
        throw e
    }
    Log.i("LAN_RETRY_TRACE",
        "CONNECT_SUCCESS host=$host port=$port thread=${Thread.currentThread().name}")
    return socket
}
