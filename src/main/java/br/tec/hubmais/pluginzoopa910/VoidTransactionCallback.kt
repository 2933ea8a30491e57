/*
 * Answers the SDK's void-transaction list by selecting the first entry whose id equals the
 * transaction id given at construction; if none matches, nothing is selected. On failure it
 * reports PAYMENT_VOID_FAILED with the exception's toString, tagged with the method captured at
 * construction.
 */
package br.tec.hubmais.pluginzoopa910

import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.collection.VoidTransaction
import com.welvetix.pos.type.Callback

class VoidTransactionCallback(
    private val transactionId: String,
    private val plugin: Pluginzoopa910Plugin
): Callback<UserSelection<VoidTransaction>>() {
    // The method called when this callback was made: later calls change lastMethod.
    private val method = Pluginzoopa910Plugin.lastMethod

    override fun onSuccess(data: UserSelection<VoidTransaction>) {
        for (voidTransactionData: VoidTransaction in data.items) {
            if (voidTransactionData.id == transactionId) {
                data.select(voidTransactionData)
                break
            }
        }
    }

    override fun onFail(exception: Throwable) {
        plugin.sendMessageResponse(method, "PAYMENT_VOID_FAILED", exception.toString(), false)
    }
}
