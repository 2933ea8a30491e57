package com.welvetix.pos.service.network.websocket

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.service.network.HttpRequest

/**
 * An interface for a websocket client that abstracts the implementation.
 */
interface WebsocketClient {
    /**
     * Whether the websocket connection is ongoing or not.
     */
    val isOpen: Boolean

    /**
     * Whether the websocket connection is healthy or not.
     */
    val isHealthy: Boolean

    /**
     * Initialize the connection, suspending until the opening attempt is signalled.
     * @param request The [HttpRequest] instance describing the initial HTTP request for
     * the connection.
     */
    suspend fun open(request: HttpRequest)

    /**
     * Cancel the connection and mark the client as closed and unhealthy.
     */
    fun close()

    /**
     * Disconnect the connection immediately.
     */
    fun disconnect()

    /**
     * Send some text data via the connection.
     */
    @Throws(ZoopClosedConnectionException::class)
    fun send(text: String)

    /**
     * Add a new event listener.
     * @param listener A subclass instance of [Listener]. This function won't retain the instance.
     */
    fun addListener(listener: Listener)

    /**
     * Remove the [listener].
     */
    fun removeListener(listener: Listener)

    /**
     * Send some binary data via the connection
     */
    @Throws(ZoopClosedConnectionException::class)
    fun send(data: ByteArray)

    /**
     * An opaque subclass for [WebsocketClient] event listening.
     */
    abstract class Listener {
        open fun onOpen(websocket: Websocket) {}
        open fun onMessage(websocket: Websocket, text: String) {}
        open fun onMessage(websocket: Websocket, data: ByteArray) {}
        open fun onClosed(websocket: Websocket, code: Int, reason: String) {}
        open fun onClosing(websocket: Websocket, code: Int, reason: String) {}
        open fun onFailure(websocket: Websocket, error: Throwable) {}
    }

    /**
     * Opaque representation for a websocket in the event listener bodies
     */
    interface Websocket {
        fun send(data: ByteArray): Boolean
        fun send(text: String): Boolean
        fun close(code: Int, reason: String?): Boolean
    }
}
