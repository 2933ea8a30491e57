/*
 * Answers a request by handing the manufacturer's public device to the request's callback, wrapped
 * in a WeakReference. The callback's receiver therefore gets no strong hold on the device.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.Request

import java.lang.ref.WeakReference

class PublicDeviceController(private val manufacturer: TerminalManufacturer): Controller {

    override suspend fun handle(request: Request) {
        // This handler has no failure branch: whatever publicDevice returns is wrapped and sent
        // through success.
        val callback = request.suitableCallback()
        // Only a WeakReference is passed; the manufacturer holds the PublicDevice strongly.
        callback.success(WeakReference(manufacturer.publicDevice))
    }
}
