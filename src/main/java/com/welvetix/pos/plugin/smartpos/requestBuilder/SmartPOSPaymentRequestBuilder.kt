/*
 * Declares a payment request builder with no members of its own, so RequestBuilderBase and the
 * mixed-in request field interfaces supply everything it offers. Each interface takes this class
 * as its first type argument, which binds those fields to this concrete builder. The callback
 * fields link the request to two data classes: SmartPOSPaymentResponse for the final result and
 * SmartPOSMenuOptions for menu selections.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.AutoPrintEstablishmentReceiptRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.CurrencyRequestField
import com.welvetix.pos.requestfield.InstallmentsRequestField
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.MetadataRequestField
import com.welvetix.pos.requestfield.OptionRequestField
import com.welvetix.pos.requestfield.PinCallbackRequestField
import com.welvetix.pos.requestfield.ReferenceIdRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.UserInputCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * CallbackRequestField and MenuSelectionCallbackRequestField each take a second type argument,
 * here SmartPOSPaymentResponse and SmartPOSMenuOptions, so changing either data class changes what
 * those callbacks are typed with. The class declares no members, so this interface list alone
 * decides which fields it adds to the base.
 */
@Suppress("unused")
class SmartPOSPaymentRequestBuilder :
    RequestBuilderBase<SmartPOSPaymentRequestBuilder>(),
    RouteRequestField<SmartPOSPaymentRequestBuilder>,
    AmountRequestField<SmartPOSPaymentRequestBuilder>,
    OptionRequestField<SmartPOSPaymentRequestBuilder>,
    InstallmentsRequestField<SmartPOSPaymentRequestBuilder>,
    ReferenceIdRequestField<SmartPOSPaymentRequestBuilder>,
    CurrencyRequestField<SmartPOSPaymentRequestBuilder>,
    MessageCallbackRequestField<SmartPOSPaymentRequestBuilder>,
    PinCallbackRequestField<SmartPOSPaymentRequestBuilder>,
    CallbackRequestField<SmartPOSPaymentRequestBuilder, SmartPOSPaymentResponse>,
    MenuSelectionCallbackRequestField<SmartPOSPaymentRequestBuilder, SmartPOSMenuOptions>,
    AutoPrintEstablishmentReceiptRequestField<SmartPOSPaymentRequestBuilder>,
    SerialNumberRequestField<SmartPOSPaymentRequestBuilder>,
    MetadataRequestField<SmartPOSPaymentRequestBuilder>,
    UserInputCallbackRequestField<SmartPOSPaymentRequestBuilder>
