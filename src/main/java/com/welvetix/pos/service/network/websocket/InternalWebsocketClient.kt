/*
 * Wraps an OkHttp websocket and fans its events out to weakly held listeners. open builds a fresh
 * OkHttp client from the configured timeout, starts the socket with nativeListener and suspends on
 * openTimeout until a callback signals it. The callbacks keep the isOpen and isHealthy flags that
 * send checks before writing. They hand each listener a new InternalWebsocket around the native
 * socket. Before the first open, close and disconnect throw ZoopException and send throws
 * ZoopClosedConnectionException.
 */
package com.welvetix.pos.service.network.websocket

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.type.CoTimeout
import com.welvetix.pos.type.TimeoutManager
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

internal class InternalWebsocketClient(
    private val configurationService: ConfigurationService
): WebsocketClient {
    // MARK: Backing fields
    private var _isOpen = false
    /**
     * Set true only in onOpen and false by close, onClosed and onFailure, so it is a flag kept
     * here, not a query of the live socket.
     */
    override val isOpen: Boolean
        get() = _isOpen

    private var _isHealthy = true
    /**
     * Starts true and is only ever set to false in this class, by close, onClosing, onClosed and
     * onFailure.
     */
    override val isHealthy: Boolean
        get() = _isHealthy

    // MARK: Native references
    private var nativeHttpClient: OkHttpClient? = null
    private var nativeHttpRequest: Request? = null
    /**
     * Replaced on each open and null until the first one, which makes safeWebsocketNativeClient
     * throw.
     */
    private var nativeWebsocketClient: WebSocket? = null

    // MARK: Properties
    private val listeners = mutableListOf<WeakReference<WebsocketClient.Listener>>()
    /**
     * A single timeout shared by every open call, sized from the configured timeout at
     * construction and reset at the start of each open.
     */
    private val openTimeout: CoTimeout = TimeoutManager(configurationService.timeout).createCoTimeout()

    // MARK: Main interface
    override fun addListener(listener: WebsocketClient.Listener) {
        listeners.add(WeakReference(listener))
    }

    override fun removeListener(listener: WebsocketClient.Listener) {
        // Compares the referent by equals and removes only the first match, so a listener added
        // twice needs two removals.
        val delete = listeners.firstOrNull { it.get() == listener }
        delete?.also { listeners.remove(it) }
    }

    override suspend fun open(request: HttpRequest) {
        val timeout = configurationService.timeout
        val nativeHttpClient = OkHttpClient.Builder()
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .build()

        this.nativeHttpClient = nativeHttpClient
        // Only baseUrl is used; the request's headers, query and path do not reach the handshake.
        val nativeHttpRequest = Request.Builder().url(request.baseUrl).build()
        this.nativeHttpRequest = nativeHttpRequest

        // Reset before the socket starts, so a signal from a fast callback cannot be wiped by a
        // later reset.
        openTimeout.reset()
        nativeWebsocketClient = nativeHttpClient.newWebSocket(nativeHttpRequest, nativeListener)
        // Suspends until sign() is called from onOpen, onClosed or onFailure.
        openTimeout.waitForSignal()
    }

    override fun close() {
        // Drops both flags at once, unlike disconnect, which only cancels and leaves the flags to
        // the native callbacks.
        _isHealthy = false
        _isOpen = false
        safeWebsocketNativeClient.cancel()
    }

    override fun disconnect() {
        safeWebsocketNativeClient.cancel()
    }

    @Throws(ZoopClosedConnectionException::class)
    override fun send(text: String) {
        // Fails fast when isOpen is false; the Boolean OkHttp returns for the enqueued message is
        // discarded.
        ensureConnection {
            safeWebsocketNativeClient.send(text)
        }
    }

    @Throws(ZoopClosedConnectionException::class)
    override fun send(data: ByteArray) {
        ensureConnection {
            safeWebsocketNativeClient.send(data.toByteString())
        }
    }

    // MARK: Utilities
    private val safeHttpNativeClient: OkHttpClient
        @Throws(ZoopException::class)
        get() = nativeHttpClient
            ?: throw ZoopException("trying access native http client when not initialized yet")

    private val safeWebsocketNativeClient: WebSocket
        get() = nativeWebsocketClient
            ?: throw ZoopException("Trying to access native websocket client when it is not initialized yet.")

    @Throws(ZoopClosedConnectionException::class)
    private inline fun ensureConnection(statement: () -> Unit) {
        if (!isOpen) {
            throw ZoopClosedConnectionException()
        }

        statement()
    }

    // MARK: Subclasses
    private inner class InternalWebsocket(
        private var wrapped: WebSocket? = null
    ): WebsocketClient.Websocket {
        /**
         * Handle given to listeners, with a fresh one made per event. Once wrapped is cleared,
         * send and close return false instead of throwing.
         */
        fun wrap(nativeWebSocket: WebSocket) {
            wrapped = nativeWebSocket
        }

        fun unwrap(): WebSocket {
            // Throws NullPointerException when nothing is wrapped.
            return wrapped!!.apply { wrapped = null }
        }

        override fun send(data: ByteArray): Boolean {
            return wrapped?.send(data.toByteString()) ?: false
        }

        override fun send(text: String): Boolean {
            return wrapped?.send(text) ?: false
        }

        override fun close(code: Int, reason: String?): Boolean {
            return wrapped?.close(code, reason) ?: false
        }
    }

    // MARK: Native listener
    private val nativeListener = object: WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)

            // Listeners run before _isOpen turns true, so calling this client's send from onOpen
            // throws ZoopClosedConnectionException, while the passed Websocket can already send.
            listeners.forEach { it.get()?.onOpen(InternalWebsocket(webSocket)) }
            _isOpen = true
            openTimeout.sign()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)

            listeners.forEach { it.get()?.onMessage(InternalWebsocket(webSocket), text) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val data = bytes.toByteArray()

            super.onMessage(webSocket, bytes)

            listeners.forEach { it.get()?.onMessage(InternalWebsocket(webSocket), data) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)

            // Only health drops here; isOpen stays true until onClosed.
            _isHealthy = false
            listeners.forEach { it.get()?.onClosing(InternalWebsocket(webSocket), code, reason) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)

            _isOpen = false
            _isHealthy = false
            // Releases a pending open when the socket closes without ever opening.
            openTimeout.sign()
            listeners.forEach { it.get()?.onClosed(InternalWebsocket(webSocket), code, reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)

            _isOpen = false
            _isHealthy = false
            openTimeout.sign()
            // Iterates a copy, so a listener that removes itself here does not alter the loop; the
            // other callbacks walk the live list.
            listeners.toList().forEach { it.get()?.onFailure(InternalWebsocket(webSocket), t) }
        }
    }
}
