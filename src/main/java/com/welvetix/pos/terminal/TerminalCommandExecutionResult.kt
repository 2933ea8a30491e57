/*
 * Models a command outcome as either OK, carrying output text that defaults to empty, or Fail,
 * carrying an error whose message defaults to that error's reason.
 */
package com.welvetix.pos.terminal

sealed class TerminalCommandExecutionResult {

    fun isOk(): Boolean = this is OK
    fun isFail(): Boolean = this is Fail

    data class OK(val output: String = "") : TerminalCommandExecutionResult()

    data class Fail(
        val error: PinPadError = PinPadError.UNKNOWN,
        val message: String = error.reason
    ) : TerminalCommandExecutionResult()

}
