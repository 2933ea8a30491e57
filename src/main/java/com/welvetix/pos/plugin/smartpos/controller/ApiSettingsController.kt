/*
 * Answers a request with the terminal's API settings. It fetches them from ZECService and passes
 * the original URL, the original parameters and the parameters to the request's callback in a
 * SmartPOSApiSettingsResponse.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.plugin.smartpos.PluginConstants
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSApiSettingsResponse
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

class ApiSettingsController(
    private val zecService: ZECService,
    private val logService: LogService
) : Controller {

    /**
     * Replaced on each call to handle, so it always belongs to the most recent request.
     */
    private lateinit var callback: CallbackCallable

    override suspend fun handle(request: Request) {
        callback = request.suitableCallback()
        logService.info(PluginConstants.LOG_CATEGORY, "calling api settings..")

        // A null result throws a ZoopException out of handle, so the callback gets no success call
        // for that request.
        val apiSettings = zecService.fetchApiSettings()
            ?: throw ZoopException("no response from api settings")

        callback.success(
            SmartPOSApiSettingsResponse(
                apiSettings.originalUrl,
                apiSettings.originalParameters,
                apiSettings.parameters
            )
        )
    }
}
