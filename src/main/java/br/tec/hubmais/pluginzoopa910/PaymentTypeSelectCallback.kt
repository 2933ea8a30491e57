/*
 * Answers a smart POS menu prompt by selecting the first item whose lowercased name fits the
 * requested payment type. CREDIT and CREDIT_WITH_INSTALLMENTS match credit words, DEBIT matches
 * debit words, and both have Portuguese and English spellings. A failure is reported to the plugin
 * as PAYMENT_FAILED under the method captured at construction.
 */
package br.tec.hubmais.pluginzoopa910

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSMenuOptions
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Option

class PaymentTypeSelectCallback(
    private val paymentType: Option,
    private val plugin: Pluginzoopa910Plugin
) : Callback<SmartPOSMenuOptions>() {
    // The method called when this callback was made: later calls change lastMethod.
    private val method = Pluginzoopa910Plugin.lastMethod

    override fun onSuccess(smartPOSMenuOptions: SmartPOSMenuOptions) {
        for (data: MenuOptionsData in smartPOSMenuOptions.options.items) {
            val itemName = data.itemName.lowercase()
            // Matching is by substring, so "Crédito à vista" lowercases to a name containing
            // "crédito" and is picked. If no item matches, or paymentType is another option,
            // nothing is selected.
            if((paymentType == Option.CREDIT || paymentType == Option.CREDIT_WITH_INSTALLMENTS) && (itemName.contains("crédito") ||
                            itemName.contains("credito") ||
                            itemName.contains("credit"))) {
                smartPOSMenuOptions.options.select(data)
                break
            } else if (paymentType == Option.DEBIT && (itemName.contains("débito") ||
                            itemName.contains("debito") ||
                            itemName.contains("debit"))) {
                smartPOSMenuOptions.options.select(data)
                break
            }
        }
    }

    override fun onFail(exception: Throwable) {
        plugin.sendMessageResponse(method, "PAYMENT_FAILED", "Falha na transação.", exception.message ?: exception.toString(), false)
    }
}
