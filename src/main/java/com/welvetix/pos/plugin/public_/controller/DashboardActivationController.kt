/*
 * Runs a device activation against the dashboard in three stages: it creates an activation token,
 * polls until that token is confirmed, and optionally downloads a theme. Each stage reports
 * through its own callback taken from the request. handle first fills the per-request fields
 * (cancellation token, marketplace id, theme flag, callbacks and device serial), then start runs
 * the stages in that fixed order. Later stages read state left by earlier ones. The confirmation
 * stage needs activationToken from the token stage, and the theme stage checks the configuration
 * session, which the confirmation stage replaces.
 */
package com.welvetix.pos.plugin.public_.controller

import com.welvetix.pos.Zoop
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.exception.ZoopInvalidDashboardActivation
import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.extension.suitableSerialNumber
import com.welvetix.pos.plugin.ConfirmCallbackRequestField
import com.welvetix.pos.plugin.DashboardConfirmationResponse
import com.welvetix.pos.plugin.DashboardThemeResponse
import com.welvetix.pos.plugin.DashboardTokenResponse
import com.welvetix.pos.plugin.DownloadThemeRequestField
import com.welvetix.pos.plugin.MarketplaceIdRequestField
import com.welvetix.pos.plugin.ThemeCallbackRequestField
import com.welvetix.pos.plugin.TokenCallbackRequestField
import com.welvetix.pos.plugin.exception.ActivationTokenExpiredException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.configuration.InternalConfigurationService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.zec.GetZoopActivationTokenStatusResult
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request
import com.welvetix.pos.type.Session
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes

internal class DashboardActivationController(
    private val configurationService: ConfigurationService,
    private val zecService: ZECService,
    private val logService: LogService
) : Controller {

    /**
     * Total polling budget for confirmation, 900000 ms, counted down in real elapsed time rather
     * than by number of polls.
     */
    private val tokenActivationExpirationTime = 15.minutes.inWholeMilliseconds

    private lateinit var cancellationToken: Request.CancellationToken
    private lateinit var marketplaceId: String
    private lateinit var deviceSerial: String
    /**
     * Overwritten by setParameters on every request; when false, start returns before the theme
     * stage, so the theme callback gets no start or complete at all.
     */
    private var shouldDownloadTheme = true
    /**
     * Reset to empty at the start of each run; an empty value tells the confirmation stage that no
     * token was created.
     */
    private lateinit var activationToken: String
    private lateinit var tokenCallback: CallbackCallable
    private lateinit var confirmationCallback: CallbackCallable
    private lateinit var themeCallback: CallbackCallable
    /** The fields above belong to one request, so a second request waits until the first has ended. */
    private val handling = Mutex()

    /**
     * setCallbacks throws a ZoopException if any callback is missing; that happens before any
     * callback is started, so the error leaves handle instead of reaching a fail callback.
     */
    override suspend fun handle(request: Request) = handling.withLock {
        this.cancellationToken = request.cancellationToken
        setParameters(request = request)
        setCallbacks(request = request)
        setDeviceSerial(request = request)
        start()
    }

    private fun setParameters(request: Request) {
        marketplaceId = MarketplaceIdRequestField.marketplaceId(request = request)
        shouldDownloadTheme = DownloadThemeRequestField.downloadTheme(request = request)
    }

    private fun setCallbacks(request: Request) {
        tokenCallback = TokenCallbackRequestField.GETTER.tokenCallback(
            request = request
        ) ?: throw ZoopException("missing token callback")

        confirmationCallback = ConfirmCallbackRequestField.GETTER.confirmCallback(
            request = request
        ) ?: throw ZoopException("missing confirmation callback")

        themeCallback = ThemeCallbackRequestField.themeCallback(
            request = request
        ) ?: throw ZoopException("missing theme callback")
    }

    /**
     * The serial from the request wins; the session's terminal is only a fallback. For example, an
     * empty request serial with session terminal "A1" gives "A1". If both are empty, a
     * ZoopException is thrown.
     */
    private fun setDeviceSerial(request: Request) {
        logService.log("ZoopFoundationPlugin", "retrieving serialNumber from request")
        deviceSerial = request.suitableSerialNumber()

        if (deviceSerial.isEmpty()) {
            logService.log("ZoopFoundationPlugin", "serialNumber not provided on request")
            logService.log("ZoopFoundationPlugin", "retrieving serialNumber from configurationService")
            val serialNumberFromConfiguration = configurationService.session.terminal
            if (serialNumberFromConfiguration.isEmpty()) {
                throw ZoopException("serialNumber not provided")
            }
            deviceSerial = serialNumberFromConfiguration
        }

        // The chosen serial is written back to the session, so a later request without a serial
        // falls back to this one.
        configurationService.session.terminal = deviceSerial
        logService.info("ZoopFoundationPlugin", "serialNumber: $deviceSerial")
    }

    private suspend fun start() {
        activationToken = ""

        // Each stage follows the same pattern: start, do the work, fail only on a ZoopException,
        // and always complete. A failed stage does not stop the next one from running.
        try {
            tokenCallback.start()
            startTokenProcess()
        } catch (exception: ZoopException) {
            tokenCallback.fail(exception)
        } finally {
            tokenCallback.complete()
        }

        try {
            confirmationCallback.start()
            startConfirmationProcess()
        } catch (exception: ZoopException) {
            confirmationCallback.fail(exception)
        } finally {
            confirmationCallback.complete()
        }

        if (!shouldDownloadTheme) {
            return
        }

        try {
            themeCallback.start()
            startThemeProcess()
        } catch (exception: ZoopException) {
            themeCallback.fail(exception)
        } finally {
            themeCallback.complete()
        }
    }

    /**
     * A null result from the service becomes a ZoopException. The token is stored before success
     * is reported, so confirmation can poll it even if the callback misbehaves.
     */
    private suspend fun startTokenProcess() {
        logService.log("ZoopFoundationPlugin", "going to create activation token for serial \"$deviceSerial\"")
        val result = zecService.createZoopActivationToken(
            serialNumber = deviceSerial
        ) ?: throw ZoopException("cannot create activation token for $deviceSerial")
        activationToken = result.token

        val response = DashboardTokenResponse(
            token = result.token,
            serial = deviceSerial
        )

        tokenCallback.success(response)
    }

    private suspend fun startConfirmationProcess() {
        // When either guard returns, the confirmation callback receives start and complete but
        // neither success nor fail.
        if (this::activationToken.isInitialized.not()) {
            return
        }

        if (activationToken.isEmpty()) {
            return
        }

        val token = activationToken
        var statusResult: GetZoopActivationTokenStatusResult? = null

        // Each pass subtracts the wall time since the previous pass, including the service call
        // and the delay. For example, a 400 ms call plus the 600 ms delay takes 900000 down to
        // 899000.
        var timeToExpire = tokenActivationExpirationTime
        var operationStartTime = Clock.System.now().toEpochMilliseconds()

        // poll the token status until it is confirmed, expires or the request is canceled
        do {
            logService.trace("ZoopFoundationPlugin", "checking token $token for serial $deviceSerial status")

            statusResult = zecService.getZoopActivationTokenStatus(
                serialNumber = deviceSerial,
                token = activationToken
            ) ?: throw ZoopException("unable to get token status")

            logService.trace("ZoopFoundationPlugin", "is token $token valid? ${statusResult.isValid}")
            if (statusResult.isValid.not()) {
                // The pause only happens while the token is unconfirmed, so a confirmed status
                // leaves the loop without waiting.
                delay(duration = 600.milliseconds)
            }

            timeToExpire -= (Clock.System.now().toEpochMilliseconds() - operationStartTime)
            operationStartTime = Clock.System.now().toEpochMilliseconds()
            // Expiry and confirmation are checked before cancellation. A cancel request is
            // therefore only noticed after the next status call and pause.
            if (timeToExpire <= 0 || statusResult.isValid) {
                break
            }

            if (cancellationToken.isCancelRequested()) {
                break
            }
        } while (true)

        // Expiry is reported ahead of cancellation. It is also reported when the final status was
        // valid but the budget ran out on that same pass.
        if (timeToExpire <= 0L) {
            logService.error("ZoopFoundationPlugin", "time to activate token $token exceeded 15 minutes")
            throw ActivationTokenExpiredException()
        }

        if (cancellationToken.isCancelRequested()) {
            logService.error("ZoopFoundationPlugin", "token $token was manually canceled")
            throw ZoopRequestCanceledException()
        }

        // The marketplace is only enforced when the request supplied a non-empty id; a null
        // marketplace in the status then counts as a mismatch.
        if (marketplaceId.isNotEmpty() && statusResult!!.marketplaceId != marketplaceId) {
            logService.error("ZoopFoundationPlugin", "token $token is not valid for marketplace $marketplaceId")
            throw ZoopInvalidDashboardActivation()
        }

        // setSession requires marketplaceId, sellerId and publishableKey to be non-null, while the
        // response built below substitutes defaults for missing values.
        setSession(tokenStatusResult = statusResult!!)

        val owner = DashboardConfirmationResponse.Owner(statusResult.sellerName ?: "unknown")
        val credentials = DashboardConfirmationResponse.Credentials(
            marketplace = statusResult.marketplaceId ?: "unknown",
            seller = statusResult.sellerId ?: "unknown",
            terminal = deviceSerial,
            accessKey = statusResult.publishableKey ?: ""
        )
        // A missing configuration command is sent as an empty string.
        val command = DashboardConfirmationResponse.Command(statusResult.cfgCommand ?: "")

        confirmationCallback.success(
            DashboardConfirmationResponse(
                owner = owner,
                credentials = credentials,
                command = command
            )
        )
    }

    /**
     * Requires the configuration service to be an InternalConfigurationService; any other
     * implementation makes the cast throw ClassCastException. The new session takes its
     * credentials from the token status and the terminal from deviceSerial, and copies the three
     * endpoints from the session it replaces.
     */
    private fun setSession(tokenStatusResult: GetZoopActivationTokenStatusResult) {
        logService.info("ZoopFoundationPlugin", "registering active session")

        (configurationService as InternalConfigurationService).session = (
            Session.Valid().apply {
                marketplace(tokenStatusResult.marketplaceId!!)
                seller(tokenStatusResult.sellerId!!)
                terminal(deviceSerial)
                accessKey(tokenStatusResult.publishableKey!!)
                hostEndpoint(configurationService.session.hostEndpoint)
                lambdaEndpoint(configurationService.session.lambdaEndpoint)
                asyncConfirmEndpoint(configurationService.session.asyncConfirmEndpoint)
            }
        )

        // Runs only after the new session is in place, so each plugin sees the activated
        // credentials when it decides whether to reset its database.
        Zoop.plugins.forEach { plugin ->
            plugin.resetDatabaseIfNecessary()
        }
    }

    /**
     * Both guards return without calling success, so the theme callback receives only start and
     * complete. This covers the case where confirmation failed and the session was never replaced.
     */
    private suspend fun startThemeProcess() {
        if (configurationService.session.valid.not()) {
            return
        }

        if (cancellationToken.isCancelRequested()) {
            return
        }

        logService.log("ZoopFoundationPlugin", "going to get theme")
        // Uses the token from the token stage and the marketplace from the session that setSession
        // just installed, not the marketplace id from the request.
        val result = zecService.getTheme(
            serialNumber = deviceSerial,
            token = activationToken,
            marketplace = configurationService.session.marketplace
        ) ?: throw ZoopException("unable to get theme")

        // Copies the seven theme colours one to one, and takes the default colour from the
        // settings block.
        val color = DashboardThemeResponse.Color(
            screen = result.theme.screenColor,
            font = result.theme.fontColor,
            button = result.theme.btnColor,
            buttonText = result.theme.btnFontColor,
            window = result.theme.windowColor,
            windowText = result.theme.windowFontColor,
            windowButton = result.theme.windowBtnColor,
            default = result.settings.default_color
        )

        val logo = DashboardThemeResponse.Logo(
            coloredBase64 = result.logo.coloredBase64,
            monochromeBase64 = result.logo.monochromeBase64,
            paxBase64 = result.logo.paxBase64
        )

        // Timestamps come from the theme settings, so they describe the theme rather than this
        // activation.
        themeCallback.success(
            DashboardThemeResponse(
                color = color,
                logo = logo,
                createdAt = result.settings.created_at,
                updatedAt = result.settings.updated_at
            )
        )
    }
}
