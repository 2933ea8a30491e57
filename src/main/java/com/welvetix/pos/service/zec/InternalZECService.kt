/*
 * Connects the point-of-sale terminal to the remote ZEC backend over HTTP, and builds the
 * websocket EMV channels and terminal gateways that run card transactions. It covers terminal
 * creation, activation tokens, theme download, transaction confirmation, events, SMS receipts,
 * payment initiation and SCR confirm or revert. Each HTTP method takes the same path: it gets a
 * builder from networkService, sets a base URL and often the session access key from
 * configurationService, sends the request through the one shared httpClient, then decodes the body
 * on success or logs through logUnsuccessfulHttpRequest on failure. Session fields are read at
 * call time, so the session must be filled in before these calls. What a failure returns differs
 * by method: null, false, an empty list, or a thrown ZoopException.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.network.HttpMethod
import com.welvetix.pos.service.network.HttpRequest
import com.welvetix.pos.service.network.HttpResponse
import com.welvetix.pos.service.network.NetworkService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalEMVChannel
import com.welvetix.pos.service.zec.emv.InternalEMVTerminalGateway
import com.welvetix.pos.service.zec.emv.InternalSmartEMVTerminalGateway
import com.welvetix.pos.terminal.Terminal
import com.welvetix.pos.type.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * logService is optional; when it is null, every log and error call below is skipped through the
 * safe-call operator.
 */
internal class InternalZECService(
    private val configurationService: ConfigurationService,
    private val networkService: NetworkService,
    private val platformService: PlatformService,
    private val logService: LogService? = null,
    private val transactionService: TransactionService,
): ZECService {

    /**
     * Created once at construction and shared by every HTTP call in this class.
     */
    private val httpClient = networkService.makeHttpClient()

    /**
     * Posts the marketplace, seller and terminal to the new API and authenticates with the session
     * access key. On an unsuccessful response it logs the failure and returns null instead of
     * throwing.
     */
    override suspend fun createMyPinPadTerminal(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateMyPinPadTerminalResult?
    {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("tap-on-phone-mypinpad/terminal")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(TerminalRequestBody(marketplaceId, sellerId, terminal))
            .build()

        val response = httpClient.ask(request)

        // response.to() takes its target type from the function's return type, so the body is
        // decoded straight into CreateMyPinPadTerminalResult.
        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * Unlike the MyPinPad variant, this call targets zoopApi rather than zoopNewApi and sends no
     * Authorization header, but it sends the same request body.
     */
    override suspend fun createSymbioticActivationToken(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateSymbioticActivationTokenResult? {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopApi)
            .path("tap-on-phone/createTerminal")
            .method(HttpMethod.POST)
            .bodyAsJSON(TerminalRequestBody(marketplaceId, sellerId, terminal))
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * The JSON key is terminalId, although callers pass the value as the terminal parameter.
     */
    @Serializable
    private data class TerminalRequestBody(
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

    /**
     * Runs inside withContext(Dispatchers.IO). The when expression is the last value of the
     * lambda, so it becomes the function's result. No Authorization header is sent, and the serial
     * number travels as a query parameter.
     */
    override suspend fun createZoopActivationToken(serialNumber: String): CreateZoopActivationTokenResult? = withContext(Dispatchers.IO) {
        println()

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-login/generateToken")
            .method(HttpMethod.GET)
            .query("serialNumber", serialNumber)
            .build()

        val response = httpClient.ask(request)

        when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * Checks the status of a token issued for this serial number. Both values go in the query
     * string, and a failed request gives null.
     */
    override suspend fun getZoopActivationTokenStatus(serialNumber: String, token: String): GetZoopActivationTokenStatusResult? {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-login/status")
            .method(HttpMethod.GET)
            .query("serialNumber", serialNumber)
            .query("token", token)
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * Uses the caller's token as the Authorization header instead of the session access key. Each
     * of the four requests is built from the shared builder after adding its own file query value.
     */
    override suspend fun getTheme(serialNumber: String, token: String, marketplace: String): GetThemeResult {
        val requestBuilder = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-login/themas")
            .method(HttpMethod.GET)
            .header("Authorization", token)
            .query("serialNumber", serialNumber)
            .query("marketplaceId", marketplace)

        val requests = run {
            val theme = requestBuilder
                .query("file", "theme.txt")
                .build()

            val settings = requestBuilder
                .query("file", "settings.json")
                .build()

            val logoColored = requestBuilder
                .query("file", "logo-colored.png")
                .build()

            val logoMonochrome = requestBuilder
                .query("file", "logo-monochrome.png")
                .build()

            mapOf(
                "theme" to theme,
                "settings" to settings,
                "logo-colored" to logoColored,
                "logo-monochrome" to logoMonochrome,
            )
        }


        // mapValues sends the four requests one after another, in map insertion order. All of them
        // are sent even when an earlier one fails.
        val responses = requests.mapValues { (_, request) -> httpClient.ask(request) }

        val errors = responses.filterValues { response -> response.isSuccess.not() }

        // A single failed file aborts the whole call. With theme failing at 404 and settings at
        // 500, the message reads "fail to download theme: 404, settings: 500".
        if (errors.isEmpty().not()) {
            throw ZoopException(
                "fail to download " + errors.entries.joinToString(", ") {
                    (fileName, response) -> "$fileName: ${response.statusCode}"
                }
            )
        }

        // Theme and settings are decoded as JSON. The two logo bodies are kept as raw content
        // strings and placed unchanged in the base64 fields.
        val theme = responses.getValue("theme").to<GetThemeResult.Theme>()
        val settings = responses.getValue("settings").to<GetThemeResult.Settings>()
        val logoColored = responses.getValue("logo-colored").content
        val logoMonochrome = responses.getValue("logo-monochrome").content

        // The result is rebuilt field by field from the decoded objects instead of returning them
        // directly.
        return GetThemeResult(
            theme = GetThemeResult.Theme(
                screenColor = theme.screenColor,
                fontColor = theme.fontColor,
                btnColor = theme.btnColor,
                btnFontColor =  theme.btnFontColor,
                windowColor =  theme.windowColor,
                windowFontColor = theme.windowFontColor,
                windowBtnColor = theme.windowBtnColor,
            ),
            settings = GetThemeResult.Settings(
                created_at = settings.created_at,
                updated_at = settings.updated_at,
                default_color = settings.default_color
            ),
            logo = GetThemeResult.Logo(
                coloredBase64 = logoColored,
                monochromeBase64 = logoMonochrome,
                paxBase64 = ""
            )
        )

    }

    /**
     * Targets zoopApi with no Authorization header. The MyPinPad variant below targets zoopNewApi
     * with the session access key. Both send the same ConfirmRequestBody.
     */
    override suspend fun changeTransactionConfirmationStatusWithSymbiotic(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult? {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopApi)
            .path("tap-on-phone/confirmTransaction")
            .method(HttpMethod.POST)
            .bodyAsJSON(ConfirmRequestBody(
                marketplaceId = marketplaceId,
                transactionId = transaction,
                confirm = confirmed
            ))
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    override suspend fun changeTransactionConfirmationStatusWithMyPinPad(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult? {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("tap-on-phone-mypinpad/transaction/confirm")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(ConfirmRequestBody(
                marketplaceId = marketplaceId,
                transactionId = transaction,
                confirm = confirmed
            ))
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * Shared by both confirmation calls. The caller's transaction parameter is serialized as
     * transactionId.
     */
    @Serializable
    data class ConfirmRequestBody(
        val marketplaceId: String,
        val transactionId: String,
        val confirm: Boolean
    )

    /**
     * Returns only whether the backend accepted the event and never decodes a body. A failure is
     * logged and reported as false.
     */
    override suspend fun postEvent(event: ZECService.Event): Boolean {
        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("event/send")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(event)
            .build()

        val response = httpClient.ask(request)

        val isSuccess = response.isSuccess

        if (isSuccess.not()) {
            logUnsuccessfulHttpRequest(request, response)
        }

        return isSuccess
    }

    /**
     * Builds both candidate bodies from the transaction data and fills marketplace, seller and
     * terminal from the current session.
     */
    override suspend fun sendSms(smsParameters: SmsParameters): SendMessageResponse? {
        val receiptIdRequestBody = smsParameters.transactionData.receiptId?.let { receiptId ->
            ReceiptIdSendSmsRequestBody(
                receiptId = receiptId,
                phoneNumber = smsParameters.phoneNumber,
                marketplaceId = configurationService.session.marketplace,
                sellerId = configurationService.session.seller,
                terminalId = configurationService.session.terminal
            )
        }

        val paymentsTransactionIdRequestBody = smsParameters.transactionData.transactionId?.let { transactionId ->
            PaymentsTransactionIdSendSmsRequestBody(
                paymentsTransactionId = transactionId,
                phoneNumber = smsParameters.phoneNumber,
                marketplaceId = configurationService.session.marketplace,
                sellerId = configurationService.session.seller,
                terminalId = configurationService.session.terminal
            )
        }

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("sms/send")
            .header("Authorization", configurationService.session.accessKey)
            .bodyAsJSON(receiptIdRequestBody ?: paymentsTransactionIdRequestBody ?: throw ZoopException("No transaction id or receipt id"))
            .method(HttpMethod.POST)
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    @Serializable
    data class ReceiptIdSendSmsRequestBody(
        val receiptId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

    @Serializable
    data class PaymentsTransactionIdSendSmsRequestBody(
        val paymentsTransactionId: String,
        val phoneNumber: String,
        val marketplaceId: String,
        val sellerId: String,
        val terminalId: String
    )

    /**
     * On failure this returns an empty list, so callers see the same result for a failed call and
     * for no available banks.
     */
    override suspend fun paymentInitAvailableBanks(): Iterable<Bank> {

        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/banks"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.GET)
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            // The banks come from the data field of the response wrapper.
            true -> response.to<ListBanksResult>().data
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                mutableListOf()
            }
        }
    }

    /**
     * Unlike most calls here, a failure throws ZoopException with the status code and body instead
     * of returning null.
     */
    override suspend fun paymentInitStartPayment(
        amount: Long,
        terminalTransactionId: String,
        referenceId: String,
        personalId: String,
        brandId: String,
        description: String
    ): StartPaymentResult {
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/consent"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                StartPaymentRequestBody(
                    marketplaceId = configurationService.session.marketplace,
                    sellerId = configurationService.session.seller,
                    serialNumber = configurationService.session.terminal,
                    amount = "%.2f".format(amount / 100f),
                    terminalTransactionId = terminalTransactionId,
                    referenceId = referenceId,
                    cpf_cnpj = personalId.filterNot { c -> c == '.' || c == '-' },
                    brand_id = brandId,
                    description = description
                )
            )
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                throw ZoopException("${response.statusCode}: ${response.content}")
            }
        }
    }

    @Serializable
    data class StartPaymentRequestBody(
        val marketplaceId: String,
        val sellerId: String,
        val serialNumber: String,
        val amount: String,
        val terminalTransactionId: String,
        val referenceId: String,
        val cpf_cnpj: String,
        val brand_id: String,
        val description: String
    )

    /**
     * Forwards the payment callback fields unchanged, except that idToken is serialized under the
     * key id_token. Any unsuccessful response is logged and then thrown as ZoopException.
     */
    override suspend fun paymentInitPay(
        state: String,
        error: String,
        errorDescription: String,
        errorUri: String,
        code: String,
        idToken: String,
        transactionId: String,
        terminalTransactionId: String,
        paymentId: String
    ): PaymentResult {
        val request = networkService.makeRequestBuilder()
            .baseUrl(paymentInitNoDNSBaseUrl(configurationService.zoopNewApi))
            .path(paymentInitNoDNSPath("paymentsInitializer/payments"))
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                PaymentRequestBody(
                    state = state,
                    error = error,
                    errorDescription = errorDescription,
                    errorUri = errorUri,
                    code = code,
                    id_token = idToken,
                    transactionId = transactionId,
                    terminalTransactionId = terminalTransactionId,
                    paymentId = paymentId,
                )
            )
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                throw ZoopException("${response.statusCode}: ${response.content}")
            }
        }
    }

    /**
     * The snake_case property names are the JSON keys the backend receives.
     */
    @Serializable
    data class PaymentRequestBody(
        val state: String,
        val error: String,
        val errorDescription: String,
        val errorUri: String,
        val code: String,
        val id_token: String,
        val transactionId: String,
        val terminalTransactionId: String,
        val paymentId: String
    )

    /**
     * The log tag is the class's simple name, with "HttpRequest" as the fallback. The message
     * contains the base URL, the path, the status code and the full response body.
     */
    private fun logUnsuccessfulHttpRequest(request: HttpRequest, response: HttpResponse) {
        logService?.error(
            this::class.simpleName ?: "HttpRequest",
            "${request.baseUrl}/${request.path} answered with status code ${response.statusCode}: ${response.content}"
        )
    }

    /**
     * Sends a proxied request through zec-authorizer/proxyTo that names the apisettings service
     * and asks for full output. A failure gives null.
     */
    override suspend fun fetchApiSettings(): ApiSettingsResult? {
        logService?.log(this::class.simpleName ?: "ApiSettingsResult", "baseUrl: ${configurationService.zoopNewApi}")
        logService?.log(this::class.simpleName ?: "ApiSettingsResult", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopNewApi)
            .path("zec-authorizer/proxyTo")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                ApiSettingsRequestBody(
                    svc = "apisettings",
                    params = Params(
                        full = "1",
                        keys = ""
                    )
                )
            )
            .build()

        val response = httpClient.ask(request)

        return when (response.isSuccess) {
            true -> response.to()
            else -> {
                logUnsuccessfulHttpRequest(request, response)
                null
            }
        }
    }

    /**
     * Posts to asyncConfirmEndpoint on a path built from the session's marketplace and seller plus
     * a fixed transaction segment. It returns only success or failure and logs on failure.
     */
    override suspend fun confirmScrAsynchronously(action: String, data: String, uniqueIdentifier: String): Boolean {
        logService?.log(this::class.simpleName ?: "Confirm SCR", "baseUrl: ${configurationService.asyncConfirmEndpoint}")
        logService?.log(this::class.simpleName ?: "Confirm SCR", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.asyncConfirmEndpoint)
            .path("zec/asyncrc/marketplaces/${configurationService.session.marketplace}/sellers/${configurationService.session.seller}/transactions/00000000000000000000000000000000")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                ConfirmSuperChargeRequestBody(
                    action = action,
                    d = data,
                    uniqueIdentifier = uniqueIdentifier
                )
            )
            .build()

        val response = httpClient.ask(request)

        val isSuccess = response.isSuccess

        if (isSuccess.not()) {
            logUnsuccessfulHttpRequest(request, response)
        }

        return isSuccess
    }

    /**
     * Uses the same endpoint and path as confirmScrAsynchronously, but sends a reason in place of
     * the data payload.
     */
    override suspend fun revertScrAsynchronously(action: String, reason: String, uniqueIdentifier: String): Boolean {
        logService?.log(this::class.simpleName ?: "Revert SCR", "baseUrl: ${configurationService.asyncConfirmEndpoint}")
        logService?.log(this::class.simpleName ?: "Revert SCR", "path: zec-authorizer/proxyTo")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.asyncConfirmEndpoint)
            .path("zec/asyncrc/marketplaces/${configurationService.session.marketplace}/sellers/${configurationService.session.seller}/transactions/00000000000000000000000000000000")
            .header("Authorization", configurationService.session.accessKey)
            .method(HttpMethod.POST)
            .bodyAsJSON(
                RevertSuperChargeRequestBody(
                    action = action,
                    reason = reason,
                    uniqueIdentifier = uniqueIdentifier
                )
            )
            .build()

        val response = httpClient.ask(request)

        val isSuccess = response.isSuccess

        if (isSuccess.not()) {
            logUnsuccessfulHttpRequest(request, response)
        }

        return isSuccess
    }

    @Serializable
    data class ApiSettingsRequestBody(
        val svc: String,
        val params: Params
    )

    @Serializable
    data class Params(
        val full: String,
        val keys: String
    )

    /**
     * The data payload is serialized under the one-letter key d.
     */
    @Serializable
    data class ConfirmSuperChargeRequestBody(
        val action: String,
        val d: String,
        val uniqueIdentifier: String
    )

    @Serializable
    data class RevertSuperChargeRequestBody(
        val action: String,
        val reason: String,
        val uniqueIdentifier: String
    )

    /**
     * The request carries only a URL: the websocket base with "/c" appended. Each call gives the
     * channel a newly made websocket client.
     */
    override suspend fun openStandardEMVChannel(): EMVChannel {
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopWebsocketUrl + "/c")
            .build()

        return InternalEMVChannel(
            networkService.makeWebsocketClient(),
            configurationService,
            platformService,
            request
        )
    }

    /**
     * Not suspending, unlike the standard channel. The URL ends with "/pos/" and the session
     * terminal, so terminal "T1" gives the websocket base plus "/pos/T1".
     */
    override fun openPOSEMVChannel(): EMVChannel {
        logService?.log(this::class.simpleName ?: "Websocket Connection", "zoopWebsocketUrl: ${configurationService.zoopWebsocketUrl}")

        val request = networkService.makeRequestBuilder()
            .baseUrl(configurationService.zoopWebsocketUrl + "/pos/" + configurationService.session.terminal)
            .build()

        return InternalEMVChannel(
            networkService.makeWebsocketClient(),
            configurationService,
            platformService,
            request
        )
    }

    /**
     * The services are assigned in also, after construction, so the gateway already has them when
     * the caller receives it.
     */
    override fun connectGateway(channel: EMVChannel, terminal: Terminal, database: Database): EMVTerminalGateway {
        return InternalEMVTerminalGateway(channel, terminal, database)
            .also {
                it.configurationService = configurationService
                it.logService = logService
                it.transactionService = transactionService
            }
    }

    /**
     * The smart gateway receives this service itself and factories rather than ready channel and
     * terminal instances. Its log, configuration and transaction services are assigned after
     * construction, as connectGateway does.
     */
    override fun connectSmartGateway(
        channelFactory: () -> EMVChannel,
        terminalFactory: () -> Terminal,
        database: Database
    ): EMVSmartTerminalGateway {
        return InternalSmartEMVTerminalGateway(
            this,
            channelFactory,
            terminalFactory,
            platformService,
            database
        ).also {
            it.logService = logService
            it.configurationService = configurationService
            it.transactionService = transactionService
        }
    }

    /**
     * Only in Production, the three payment-initializer paths are rewritten, so
     * "paymentsInitializer/banks" becomes "preprod/banks". Any other path, and any path in another
     * environment, passes through unchanged.
     */
    private fun paymentInitNoDNSPath(path: String): String {
        if (configurationService.environment == Environment.Production) {
            return when (path) {
                "paymentsInitializer/payments" -> "preprod/payments"
                "paymentsInitializer/banks" -> "preprod/banks"
                "paymentsInitializer/consent" -> "preprod/consent"
                else -> path
            }
        }

        return path
    }

    /**
     * Works together with paymentInitNoDNSPath: in Production the base URL is replaced by a fixed
     * payment-initializer host, and in other environments the given base URL is returned.
     */
    private fun paymentInitNoDNSBaseUrl(baseUrl: String): String {
        if (configurationService.environment == Environment.Production) {
            return "https://payment-initializer.example"
        }

        return baseUrl
    }

    /**
     * Decoder settings: unknown JSON keys are ignored and lenient parsing is enabled.
     */
    private val json = Json {
        this.ignoreUnknownKeys = true
        this.isLenient = true
    }

}
