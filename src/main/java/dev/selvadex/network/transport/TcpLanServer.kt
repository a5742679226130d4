package dev.selvadex.network.transport

import dev.selvadex.network.security.SecureSocket
import java.io.Closeable
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Multi-client TCP server (Ethernet/Wi-Fi) for the LAN transport.
 *
 * - binds to port 0 (ephemeral) → OS assigns available port
 * - exposes [port] after [start]
 * - holds the listen socket open until [close]
 * - accepts multiple connections; each gets its own [TcpLanTransport]
 *
 * [onHandshakeFailure] is invoked when a connection is TCP-accepted but
 * the secure handshake (TLS) fails, or when it is rejected for capacity.
 * The server itself continues to accept new connections.
 *
 * [maxConnections] limits the number of tracked connections.
 */
class TcpLanServer(
    private val secureWrapper: ((Socket) -> SecureSocket)? = null,
    private val maxConnections: Int = DEFAULT_MAX_CONNECTIONS,
    private val listenerFactory: (String, LanTransport) -> LanTransportListener,
) : Closeable {
    companion object {
        const val DEFAULT_MAX_CONNECTIONS = 16
        /**
         * close() polls every 10 ms for at most 300 ms, which is about 30 polls.
         */
        const val DRAIN_POLL_MS = 10
        const val DRAIN_TIMEOUT_MS = 300
    }

    var onHandshakeFailure: ((String) -> Unit)? = null

    private var serverSocket: ServerSocket? = null
    private val connections = CopyOnWriteArrayList<TcpLanTransport>()
    private val running = AtomicBoolean(false)
    /**
     * Gate the accept loop checks before admitting a new connection.
     * On close() it flips to false so the loop never adds a connection
     * that raced the shutdown.
     */
    private val accepting = AtomicBoolean(false)

    /** Port assigned by the OS after [start]. */
    var port: Int = 0
        private set

    /**
     * Binds to an ephemeral port and starts accepting connections.
     * Returns the assigned port.
     *
     * The listen socket stays open until [close].
     */
    fun start(): Int {
        // A second start() while running fails here, before a second listen socket is bound.
        check(!running.get()) { "El servidor ya esta escuchando" }
        val ss = ServerSocket().apply {
            reuseAddress = true
            bind(InetSocketAddress(0)) // port 0 = OS ephemeral
        }
        serverSocket = ss
        // The port is read only after bind, when the OS has replaced 0 with the real port.
        port = ss.localPort
        running.set(true)
        accepting.set(true)

        thread(name = "oby-lan-accept", isDaemon = true) {
            while (running.get()) {
                val client = try {
                    ss.accept()
                } catch (_: IOException) {
                    break // socket closed by close() → SocketException
                }

                // The raw socket is wrapped right away so every rejection path below can close it
                // through the idempotent close().
                val transport = TcpLanTransport(client)

                // Quick gate: if close() already ran, don't admit.
                if (!accepting.get()) {
                    runCatching { transport.close() }
                    continue
                }

                // Capacity check — reject before starting handshake.
                if (connections.size >= maxConnections) {
                    runCatching { transport.close() }
                    onHandshakeFailure?.invoke("too many connections")
                    continue
                }
                // The connection is registered before the handshake so close() can reach a socket
                // that is still mid-handshake.
                connections.add(transport)

                if (secureWrapper == null) {
                    // Plaintext mode.
                    val listener = listenerFactory(transport.remoteDescription, transport)
                    transport.startReading(freeingSlotOnClose(transport, listener))
                } else {
                    // Secure: run handshake on dedicated thread so the
                    // accept loop never blocks.
                    val wrapper = secureWrapper
                    thread(name = "oby-lan-secure", isDaemon = true) {
                        val secureTransport = try {
                            // The wrapper runs the handshake over the raw accepted socket, off the
                            // accept thread.
                            val secure = wrapper(client)
                            TcpLanTransport(secure.socket, secure.peerFingerprintHex)
                        } catch (handshakeError: Throwable) {
                            // Close only the connection that failed the
                            // handshake — other sockets stay untouched.
                            runCatching { transport.close() }
                            // Removing the failed connection frees its slot for later accepts.
                            connections.remove(transport)
                            // The failure text is capped at 120 chars. If the exception has no
                            // message, its class name is used.
                            onHandshakeFailure?.invoke(handshakeError.message?.take(120) ?: handshakeError::class.java.simpleName)
                            return@thread
                        }
                        val listener = listenerFactory(secureTransport.remoteDescription, secureTransport)
                        secureTransport.startReading(freeingSlotOnClose(transport, listener))
                    }
                }
            }
        }
        return port
    }

    /** Removes [registered] from the tracked connections when its link closes, then tells [listener]. */
    private fun freeingSlotOnClose(registered: TcpLanTransport, listener: LanTransportListener) =
        object : LanTransportListener by listener {
            override fun onClosed(reason: String) {
                connections.remove(registered)
                listener.onClosed(reason)
            }
        }

    /** Stops accepting and closes all active connections. */
    override fun close() {
        // 1) Stop admitting new connections immediately.
        accepting.set(false)
        // 2) Set a short soTimeout on the listen socket before closing it.
        serverSocket?.runCatching { soTimeout = DRAIN_TIMEOUT_MS }
        // 3) While no connection is registered yet, wait briefly so an
        //    accept racing the shutdown can land before cleanup.
        val deadline = System.currentTimeMillis() + DRAIN_TIMEOUT_MS
        // The wait ends as soon as any connection is registered. With none registered, close()
        // blocks for up to 300 ms.
        while (connections.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(DRAIN_POLL_MS.toLong()) // let any racing accept() land
        }
        // 4) Now flip running → false, close the socket and the connections.
        running.set(false)
        // Closing the listen socket makes the pending accept() throw, which ends the accept loop
        // through its break.
        runCatching { serverSocket?.close() }
        serverSocket = null
        for (conn in connections) {
            runCatching { conn.close() }
        }
        connections.clear()
    }
}
