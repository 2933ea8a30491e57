/*
 * The abstract base for a payment terminal. Subclasses supply the type, the connection and open
 * checks, closing, and command execution. The base holds per-session flags and data plus callbacks
 * that callers can replace. Callers assign the handler fields to receive PIN, message and menu
 * events. Each handler defaults to a no-op, so events raised before a handler is assigned go
 * nowhere.
 */
package com.welvetix.pos.terminal

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.type.ApplicationData
import com.welvetix.pos.type.ApplicationMessageHandler
import com.welvetix.pos.type.Request

abstract class Terminal {

    abstract val type: TerminalType
    abstract fun isConnected(): Boolean
    abstract fun isOpen(): Boolean
    abstract suspend fun closeConnection()
    abstract suspend fun execute(command: PinPadCommand): TerminalCommandExecutionResult
    /**
     * The family is derived on every read rather than stored; for example, a Smart type yields
     * POS.
     */
    val family: TerminalFamily get() = this.type.family

    var forceTableLoad = false
    var fallbackToMagStripe = false
    var cardFingerprint: String? = null
    var applicationData: ApplicationData? = null
    var menuOptions: UserSelection<MenuOptionsData>? = null
    var cancellationToken: Request.CancellationToken? = null

    fun interface ApplicationMenuEventHandler {
        fun handle(title: String, options: List<MenuOptionsData>, defaultOption: Int)
    }

    fun interface PinEventHandler {

        enum class EventType {
            Start,
            Finish,
            Inserted,
            Removed,
            Cleared
        }

        fun handle(event: EventType)
    }

    /**
     * The empty lambda ignores every PIN event until a real handler is assigned.
     */
    var pinEventHandler: PinEventHandler = PinEventHandler { }

    var applicationMessageEventHandler: ApplicationMessageHandler = object : ApplicationMessageHandler {
        override suspend fun handle(type: ApplicationMessageHandler.MessageType, message: String) {
        }
    }
    var applicationMenuEventHandler: ApplicationMenuEventHandler = ApplicationMenuEventHandler { _, _, _ -> }
    /**
     * Forwards to whichever message handler is assigned at call time and suspends until that
     * handler returns.
     */
    suspend fun notify(type: ApplicationMessageHandler.MessageType, message: String) =
        applicationMessageEventHandler.handle(type, message)
}
