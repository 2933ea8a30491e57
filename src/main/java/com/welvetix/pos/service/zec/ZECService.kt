/*
 * Declares the contract for ZEC operations in the POS app. It covers reading API settings, opening
 * EMV channels and combining them with a terminal and database into gateways, and confirming or
 * reverting SCRs. It also covers activation tokens and themes, events, SMS, two tap-on-phone
 * variants and a payment-initiation flow. All but the two gateway connections and the POS channel
 * opener are suspend functions. Several results are nullable, and some methods declare checked
 * exceptions for Java callers.
 */
package com.welvetix.pos.service.zec

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.service.Service
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.zec.emv.EMVChannel
import com.welvetix.pos.service.zec.emv.EMVSmartTerminalGateway
import com.welvetix.pos.service.zec.emv.EMVTerminalGateway
import com.welvetix.pos.terminal.Terminal
import java.io.IOException

import kotlinx.serialization.Serializable

interface ZECService : Service {

    /**
     * The result is nullable, so callers need a path for when no ApiSettingsResult comes back.
     */
    suspend fun fetchApiSettings(): ApiSettingsResult?


    fun connectGateway(
        channel: EMVChannel,
        terminal: Terminal,
        database: Database
    ): EMVTerminalGateway


    /**
     * Unlike connectGateway, this takes factories instead of ready instances. It also declares
     * InterruptedException, so Java callers must handle thread interruption.
     */
    @Throws(InterruptedException::class)
    fun connectSmartGateway(
        channelFactory: () -> EMVChannel,
        terminalFactory: () -> Terminal,
        database: Database
    ): EMVSmartTerminalGateway


    /**
     * The standard channel is opened from a coroutine, while openPOSEMVChannel below is a plain
     * blocking call.
     */
    suspend fun openStandardEMVChannel(): EMVChannel

    fun openPOSEMVChannel(): EMVChannel

    //Confirmation or Reversal of an SCR
    suspend fun confirmScrAsynchronously(
        action: String,
        data: String,
        uniqueIdentifier: String
    ): Boolean

    /**
     * This mirrors confirmScrAsynchronously but passes a reason in place of data. Both are keyed
     * by uniqueIdentifier and report the outcome only as a Boolean.
     */
    suspend fun revertScrAsynchronously(
        action: String,
        reason: String,
        uniqueIdentifier: String
    ): Boolean


    /**
     * The token returned here is what getZoopActivationTokenStatus and getTheme take together with
     * the same serial number.
     */
    suspend fun createZoopActivationToken(serialNumber: String): CreateZoopActivationTokenResult?

    suspend fun getZoopActivationTokenStatus(
            serialNumber: String,
            token: String
    ): GetZoopActivationTokenStatusResult?

    @Throws(ZoopException::class)
    suspend fun getTheme(
            serialNumber: String,
            token: String,
            marketplace: String
    ): GetThemeResult

    /**
     * The Boolean is the only outcome signal, because no exception is declared.
     */
    suspend fun postEvent(event: Event): Boolean

    /**
     * Callers must handle both a declared ZoopException and a null response.
     */
    @Throws(ZoopException::class)
    suspend fun sendSms(smsParameters: SmsParameters): SendMessageResponse?

    suspend fun createMyPinPadTerminal(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateMyPinPadTerminalResult?

    suspend fun createSymbioticActivationToken(
        marketplaceId: String,
        sellerId: String,
        terminal: String
    ): CreateSymbioticActivationTokenResult?

    suspend fun changeTransactionConfirmationStatusWithMyPinPad(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult?

    suspend fun changeTransactionConfirmationStatusWithSymbiotic(
        marketplaceId: String,
        transaction: String,
        confirmed: Boolean
    ): ConfirmTransactionResult?

    suspend fun paymentInitAvailableBanks(): Iterable<Bank>

    /**
     * Only this payment-initiation method also declares IOException. The amount is a Long, so no
     * fractional values can be passed.
     */
    @Throws(ZoopException::class, IOException::class)
    suspend fun paymentInitStartPayment(
        amount: Long,
        terminalTransactionId: String,
        referenceId: String,
        personalId: String,
        brandId: String,
        description: String
    ): StartPaymentResult

    /**
     * Every parameter is a non-null String, so values that are absent must still be passed as
     * strings.
     */
    @Throws(ZoopException::class)
    suspend fun paymentInitPay(
        state: String,
        error: String,
        errorDescription: String,
        errorUri: String,
        code: String,
        idToken: String,
        transactionId: String,
        terminalTransactionId: String,
        paymentId: String
    ): PaymentResult

    /**
     * Each event carries its origin and the marketplace, seller and terminal identifiers that sent
     * it.
     */
    interface Event {

        val origin: String
        val credentials: Credentials

        @Serializable
        data class Credentials(
            val marketplace: String,
            val seller: String,
            val terminal: String
        )

    }
}
