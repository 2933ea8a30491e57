/*
 * Builds an asynchronous payment request by mixing ten field interfaces into RequestBuilderBase,
 * each adding chained setters that write into the same builder. The callback field is typed with
 * SmartPOSPaymentResponse and the menu-selection callback with SmartPOSMenuOptions;
 * paymentTypeCallback comes from this package and stores a Callback<Option>.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.AutoPrintEstablishmentReceiptRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.CardWasInsertedRequestField
import com.welvetix.pos.requestfield.MenuSelectionCallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.PinCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.UserInputCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * Every interface receives this class as its type argument, so each setter returns this builder
 * and calls can be chained.
 */
class SmartPOSAsyncPaymentRequestBuilder :
    RequestBuilderBase<SmartPOSAsyncPaymentRequestBuilder>(),
    RouteRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    MessageCallbackRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    PinCallbackRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    CallbackRequestField<SmartPOSAsyncPaymentRequestBuilder, SmartPOSPaymentResponse>,
    MenuSelectionCallbackRequestField<SmartPOSAsyncPaymentRequestBuilder, SmartPOSMenuOptions>,
    AutoPrintEstablishmentReceiptRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    SerialNumberRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    CardWasInsertedRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    UserInputCallbackRequestField<SmartPOSAsyncPaymentRequestBuilder>,
    PaymentTypeCallbackRequestField<SmartPOSAsyncPaymentRequestBuilder>
