/*
 * Watches the terminal's card slot for a request, either until a card appears or until it is taken
 * out. The choice between the two comes from the request's card detection type. handle stores the
 * cancellation token, the callback and the manufacturer's detector in fields, and one of the two
 * polling loops then uses them. Each loop probes the detector, aborts the probe, and waits 50 ms
 * between rounds. It stops on a result or when cancellation is requested.
 */
package com.welvetix.pos.plugin.smartpos.controller

import com.welvetix.pos.plugin.smartpos.PluginConstants
import com.welvetix.pos.plugin.smartpos.extension.suitableCallback
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSCardDetectionResponse
import com.welvetix.pos.requestfield.CardDetectionTypeRequestField
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

import kotlinx.coroutines.delay

class CardDetectorController(
    private val logService: LogService,
    private val manufacturer: TerminalManufacturer
) : Controller {
    private lateinit var cancellationToken: Request.CancellationToken
    private var cardDetectionType: CardDetectionTypeRequestField.CardDetectionType? = null
    private lateinit var cardDetector: CardDetector
    /**
     * Holds only the latest probe result and is overwritten on every round.
     */
    private var cardWasDetected = false
    private lateinit var callback: CallbackCallable

    override suspend fun handle(request: Request) {
        cancellationToken = request.cancellationToken
        setCallbacks(request)
        cardDetector = manufacturer.cardDetector
        cardDetectionType = CardDetectionTypeRequestField.GETTER.cardDetectionType(request)

        // Any value other than INSERTED, including null, takes the removal path.
        if (cardDetectionType == CardDetectionTypeRequestField.CardDetectionType.INSERTED) detectCardInserted() else detectCardRemoved()
    }

    private fun setCallbacks(request: Request) {
        callback = request.suitableCallback()
    }

    // Polls every 50 ms until a card is found or cancellation is requested
    private suspend fun detectCardInserted() {
        // Cancellation is checked once per round, so a stop takes effect within one probe plus the
        // 50 ms delay.
        while (true) {
            if (cancellationToken.isCancelRequested()) break

            cardWasDetected = cardDetector.detect()

            if (cardWasDetected) {
                callback.success(SmartPOSCardDetectionResponse(true))
                cardDetector.abortDetection()
                break
            }
            // The probe is aborted after every unsuccessful round, so none stays open during the
            // delay.
            cardDetector.abortDetection()
            delay(50)
        }
        // This runs on every exit. On the success path abortDetection is therefore called twice,
        // and on cancellation it is called once.
        cardDetector.abortDetection()
    }

    // Notifies while the card is still present; succeeds once it is removed
    private suspend fun detectCardRemoved() {
        while (true) {
            if (cancellationToken.isCancelRequested()) break

            cardWasDetected = cardDetector.detect()

            // A false probe means the card is gone. The reply is then a success carrying false,
            // while the insertion loop succeeds with true.
            if (!cardWasDetected) {
                logService.log(PluginConstants.LOG_CATEGORY, "Card isn't inserted")
                callback.success(SmartPOSCardDetectionResponse(false))
                cardDetector.abortDetection()
                break
            }
            // Each round that still finds the card sends another notification, so a card left in
            // place produces one notify roughly every 50 ms plus the probe time.
            callback.notify(SmartPOSCardDetectionResponse(true))
            cardDetector.abortDetection()
            delay(50)
        }
        cardDetector.abortDetection()
    }
}
