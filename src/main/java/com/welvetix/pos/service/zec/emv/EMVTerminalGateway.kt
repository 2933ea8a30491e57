/*
 * Defines the abstract contract for an EMV terminal gateway. Subclasses map KClass targets to
 * suspend actions that may return a next EMVCommand, run commands, and shut down. The base class
 * only stores optional handlers, which callers install through the open setters and which
 * notifyMessage uses.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.CardApplicationHandler
import com.welvetix.pos.type.CreditOptionsMenuEventHandler
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.RequestUserInputHandler
import kotlin.reflect.KClass

abstract class EMVTerminalGateway {
    /**
     * This handler is null until setMessageHandler is called, and notifyMessage relies on it.
     */
    protected var applicationMessageHandler: ApplicationMessageHandler? = null
    protected var requestUserInputHandler: RequestUserInputHandler? = null
    protected var creditOptionsMenuEventHandler: CreditOptionsMenuEventHandler? = null
    protected var cardApplicationTypeHandler: CardApplicationHandler? = null

    abstract var cancellationToken: Request.CancellationToken?

    abstract var realAcquirer: Int?

    abstract fun bind(
        target: KClass<*>,
        action: (suspend (Any) -> EMVCommand?)
    )

    /**
     * Registers one action for several target classes at once through the vararg.
     */
    abstract fun bindGroup(
        vararg targets: KClass<*>,
        action: (suspend (Any) -> EMVCommand?)
    )

    abstract fun unbind(
        target: KClass<*>,
        action: (suspend (Any) -> EMVCommand?)
    )

    abstract fun unbindGroup(
        vararg targets: KClass<*>,
        action: (suspend (Any) -> EMVCommand?)
    )

    @Throws(ZoopTimeoutException::class)
    abstract suspend fun startCommand(command: EMVCommand)

    /**
     * All three flags default to true, so terminate() with no arguments passes true for terminal,
     * channel and connection.
     */
    abstract suspend fun terminate(
        disableTerminal: Boolean = true,
        disableChannel: Boolean = true,
        disableConnection: Boolean = true
    )

    abstract fun dryRun(command: EMVCommand)

    /**
     * The setters are open so subclasses can override them, and passing null clears the stored
     * handler.
     */
    open fun setMessageHandler(handler: ApplicationMessageHandler?) {
        applicationMessageHandler = handler
    }

    open fun setUserInputHandler(handler: RequestUserInputHandler?) {
        requestUserInputHandler = handler
    }

    open fun setCreditOptionsMenuHandler(handler: CreditOptionsMenuEventHandler?) {
        creditOptionsMenuEventHandler = handler
    }

    open fun setCardApplicationHandler(handler: CardApplicationHandler?) {
        cardApplicationTypeHandler = handler
    }

    protected suspend fun notifyMessage(
        type: ApplicationMessageHandler.MessageType,
        message: String
    ) {
        // With no handler set, the ?. skips the call, so the message is dropped without
        // suspending.
        applicationMessageHandler?.handle(type, message)
    }
}
