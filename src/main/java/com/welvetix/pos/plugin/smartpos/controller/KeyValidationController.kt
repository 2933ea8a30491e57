/*
 * Asks the manufacturer's terminal whether it holds the key and replies through the request's
 * callback with the yes/no answer, logging the manufacturer name, terminal type and family, and
 * the result along the way. The check is a single CheckZoopKey command.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSZoopKeyValidationResponse
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.terminal.PinPadCommands
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

internal class KeyValidationController(
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer
) : Controller {
    private lateinit var callback: CallbackCallable

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()

        val terminal = manufacturer.terminal

        logService.info(
            "SmartPOS",
            "using ${manufacturer.name} manufacturer"
        )

        val type = terminal.type
        val family = terminal.family

        logService.info(
            "SmartPOS",
            "terminal type $type of family $family"
        )

        val command = PinPadCommands.CheckZoopKey()
        val executionResult = terminal.execute(command)
        // The test is equality with a newly built OK(), so every other execution result counts as
        // no key.
        val hasZoopKey = executionResult == TerminalCommandExecutionResult.OK()

        logService.info(
            "SmartPOS",
            "terminal has key? $hasZoopKey"
        )

        callback.success(SmartPOSZoopKeyValidationResponse(hasZoopKey))
    }
}
