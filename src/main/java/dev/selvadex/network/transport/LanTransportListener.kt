package dev.selvadex.network.transport

/**
 * Receives the messages of a [LanTransport] and its closing. Both things
 * occur on the transport's processing thread, never on the UI thread.
 */
interface LanTransportListener {
    /** A complete message arrived (one line). Never empty. */
    fun onMessage(text: String)

    /** The link was closed and cannot be used again. Called exactly once. */
    fun onClosed(reason: String)
}
