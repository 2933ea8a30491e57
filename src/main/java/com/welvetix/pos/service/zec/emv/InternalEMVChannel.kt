/*
 * Sends EMV commands over a websocket and turns the text that comes back into a command object
 * found through the table. The socket opens asynchronously when the channel is built, and every
 * ask waits for that open to finish first. Each ask then takes a one-permit semaphore, stores a
 * pending record with a response buffer and a timeout, sends the command bytes, and suspends on
 * that timeout. The listener callbacks, close and disconnect all signal that shared record to wake
 * the waiting ask, either with appended response text or with a stored exception.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopSystemUnavailableException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.websocket.WebsocketClient
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.type.CoTimeout
import com.welvetix.pos.type.TimeoutManager
import com.welvetix.pos.utils.isNetworkException
import com.welvetix.pos.utils.stream.PlatformByteArrayInputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal class InternalEMVChannel(
    private val websocketClient: WebsocketClient,
    private val configurationService: ConfigurationService,
    private val platformService: PlatformService,
    private val connectionRequest: HttpRequest
) : EMVChannel() {

    /**
     * One permit, so only one command is in flight at a time; this is why pendingCommand can be a
     * single shared slot that the callbacks write into.
     */
    private val askSync = Semaphore(1)
    @Volatile
    private var pendingCommand: PendingEMVCommand? = null
    @Volatile
    private var closed = false
    /**
     * Set to true only after a send while the client reports itself healthy, and nothing in this
     * class sets it back to false.
     */
    private var _isAlive = false

    override var superChargeWasSent = false

    /**
     * Started on the IO dispatcher during construction; if open throws, the await in ask rethrows
     * that failure to every caller.
     */
    private val websocket: Deferred<Unit> = CoroutineScope(Dispatchers.IO).async {
        this@InternalEMVChannel.websocketClient.open(connectionRequest)
    }

    override fun isOpen(): Boolean =
        websocketClient.isOpen

    override fun isAlive(): Boolean =
        this._isAlive

    override suspend fun ask(command: EMVCommand): EMVCommand {
        websocket.await()
        askSync.acquire()

        try {
            val response = StringBuilder()
            // A fresh timeout is made for each ask from the configured value, so a signal left
            // over from an earlier command cannot wake this one.
            val timeout = TimeoutManager(configurationService.timeout).createCoTimeout()
            pendingCommand = PendingEMVCommand(response, timeout)
            // An ask that overlaps close() ends here unless close() has seen its pendingCommand.
            if (closed) throw ZoopClosedConnectionException()

            sendCommand(command)

            if (websocketClient.isHealthy) {
                _isAlive = true
            }

            if (!isOpen()) throw ZoopClosedConnectionException()
            // Resumes once a message, a failure, close or disconnect calls sign on this record's
            // timeout.
            timeout.waitForSignal()

            // Get data From Response
            val resp = pendingCommand!!
            // An exception stored by handleIncomingError or by close takes priority over any text
            // that was received.
            resp.exception?.let { throw it }

            // Record that the first supercharge command was sent
            if (firstSuperchargeCommandSet.contains(command::class)) {
                superChargeWasSent = true
            }

            // The whole response text is both the lookup key and the byte source copied into the
            // matched command; text with no table entry ends in a ZoopException that quotes it.
            with(response.toString()) {
                val buffer = PlatformByteArrayInputStream(encodeToByteArray())
                return table.lookup(this)
                    ?.also { it.copyFrom(buffer) }
                    ?: throw ZoopException("not found command for \"$this\"")

            }

        } finally {
            // Released in finally, so a throw at any step above still lets the next ask in.
            askSync.release()
        }
    }

    @Throws(ZoopClosedConnectionException::class)
    private fun sendCommand(command: EMVCommand) {
        // Buffer sized to the command's declared length before the command writes itself into it.
        val buffer = PlatformByteArrayOutputStream(command.commandLength)
        command.copyTo(buffer)
        websocketClient.send(buffer.toByteArray())
    }

    override fun close() {
        // Wakes any ask still waiting, so it is not held until the timeout; it ends as a closed
        // connection. Read once, so that an ask starting meanwhile is not woken without it.
        closed = true
        pendingCommand?.let {
            it.exception = ZoopClosedConnectionException()
            it.timeout.sign()
        }

        // Removed first, so the failure that this close causes on the socket is not taken for the
        // pending ask's own.
        websocketClient.removeListener(webSocketListener)

        websocketClient.close()
    }

    override fun disconnect() {
        // Signals without setting an exception, so a waiting ask goes on to parse whatever text
        // has been appended so far.
        pendingCommand?.timeout?.sign()

        websocketClient.disconnect()

        // The listener is removed only after the disconnect, so callbacks that the disconnect
        // triggers can still reach the pending record.
        websocketClient.removeListener(webSocketListener)
    }

    private fun handleIncomingMessage(message: CharSequence) {
        pendingCommand?.let { pending ->
            pending.response.append(message)
            // Each message wakes the ask; since the ask waits only once, it reads whatever the
            // buffer holds at that moment.
            pending.timeout.sign()
        }
    }

    private fun handleIncomingError(exception: Throwable) {
        pendingCommand?.let { pending ->
            pending.exception = if (exception.isNetworkException()) {
                if (platformService.checkConnectivity()) {
                    ZoopNetworkException(Exception(exception))
                } else {
                    ZoopSystemUnavailableException(Exception(exception))
                }
            } else {
                ZoopException(Exception(exception))
            }
            pending.timeout.sign()
        }
    }

    private val webSocketListener = object : WebsocketClient.Listener() {
        override fun onOpen(websocket: WebsocketClient.Websocket) {
            super.onOpen(websocket)
        }

        override fun onMessage(websocket: WebsocketClient.Websocket, text: String) {
            super.onMessage(websocket, text)
            handleIncomingMessage(text)
        }

        override fun onMessage(websocket: WebsocketClient.Websocket, data: ByteArray) {
            super.onMessage(websocket, data)
            handleIncomingMessage(data.decodeToString())
        }

        override fun onFailure(websocket: WebsocketClient.Websocket, error: Throwable) {
            // The error is recorded before the base handler runs.
            handleIncomingError(error)
            super.onFailure(websocket, error)
        }

        override fun onClosing(websocket: WebsocketClient.Websocket, code: Int, reason: String) {
            super.onClosing(websocket, code, reason)
        }

        override fun onClosed(websocket: WebsocketClient.Websocket, code: Int, reason: String) {
            super.onClosed(websocket, code, reason)
            // A socket closing is reported to the pending ask as a failure carrying the close code
            // and reason.
            handleIncomingError(ZoopEMVException("error $code: $reason"))
        }
    }

    /**
     * Placed after webSocketListener, so that property is already initialized when it is
     * registered.
     */
    init {
        this.websocketClient.addListener(webSocketListener)
    }

    /**
     * One record per ask; exception is mutable so that callbacks and close can set it from other
     * threads.
     */
    private data class PendingEMVCommand(
        var response: StringBuilder,
        val timeout: CoTimeout,
        var exception: Throwable? = null
    )

}
