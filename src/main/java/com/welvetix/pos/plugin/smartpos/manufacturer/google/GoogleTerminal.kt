/*
 * Terminal that always reports itself connected and open with the Android type. It answers pin pad
 * commands without talking to any device.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.google

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.PinPadError
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.terminal.TerminalType

class GoogleTerminal : Terminal() {

    override fun isConnected() = true

    override fun isOpen() = true

    override suspend fun closeConnection() {

    }

    override val type = TerminalType.Android

    override suspend fun execute(command: PinPadCommand): TerminalCommandExecutionResult {
        // DefineWKPAN, TableLoadInit and GetCard fail with CANCEL, so flows that depend on them
        // stop there. Every other command succeeds at once.
        return when (command) {
            is PinPadCommands.DefineWKPAN,
            is PinPadCommands.TableLoadInit,
            is PinPadCommands.GetCard -> TerminalCommandExecutionResult.Fail(PinPadError.CANCEL)
            else -> TerminalCommandExecutionResult.OK()
        }
    }
}
