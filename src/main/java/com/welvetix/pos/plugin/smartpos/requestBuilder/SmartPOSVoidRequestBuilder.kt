/*
 * Declares a void request builder with no members, built from RequestBuilderBase and seven field
 * interfaces. It takes the transaction id through TransactionIdRequestField, whereas the Pix
 * builder gets its transaction id through a callback field.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.TransactionIdRequestField
import com.welvetix.pos.requestfield.VoidTransactionCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * Menu selection callbacks share SmartPOSMenuOptions with the payment builder, so any change to
 * that data class affects both builders. The final callback is typed with SmartPOSVoidResponse.
 */
@Suppress("unused")
class SmartPOSVoidRequestBuilder :
    RequestBuilderBase<SmartPOSVoidRequestBuilder>(),
    RouteRequestField<SmartPOSVoidRequestBuilder>,
    TransactionIdRequestField<SmartPOSVoidRequestBuilder>,
    MessageCallbackRequestField<SmartPOSVoidRequestBuilder>,
    MenuSelectionCallbackRequestField<SmartPOSVoidRequestBuilder, SmartPOSMenuOptions>,
    CallbackRequestField<SmartPOSVoidRequestBuilder, SmartPOSVoidResponse>,
    VoidTransactionCallbackRequestField<SmartPOSVoidRequestBuilder>,
    SerialNumberRequestField<SmartPOSVoidRequestBuilder>
