/*
 * Declares a Pix payment request builder with no members of its own, so RequestBuilderBase plus
 * nine field interfaces supply everything. Compared with SmartPOSPaymentRequestBuilder, it adds QR
 * code and transaction id callbacks and leaves out installments, currency, menu selection and PIN
 * fields.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.AmountRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.MetadataRequestField
import com.welvetix.pos.requestfield.QRCodeCallbackRequestField
import com.welvetix.pos.requestfield.ReferenceIdRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.requestfield.TransactionIdCallbackRequestField
import com.welvetix.pos.type.RequestBuilderBase

/**
 * CallbackRequestField is typed with SmartPOSPixPaymentResponse, so this builder's result type
 * stays distinct from SmartPOSPaymentResponse even though both data classes declare the same two
 * properties.
 */
@Suppress("unused")
class SmartPOSPixPaymentRequestBuilder :
    RequestBuilderBase<SmartPOSPixPaymentRequestBuilder>(),
    RouteRequestField<SmartPOSPixPaymentRequestBuilder>,
    AmountRequestField<SmartPOSPixPaymentRequestBuilder>,
    QRCodeCallbackRequestField<SmartPOSPixPaymentRequestBuilder>,
    MessageCallbackRequestField<SmartPOSPixPaymentRequestBuilder>,
    CallbackRequestField<SmartPOSPixPaymentRequestBuilder, SmartPOSPixPaymentResponse>,
    SerialNumberRequestField<SmartPOSPixPaymentRequestBuilder>,
    TransactionIdCallbackRequestField<SmartPOSPixPaymentRequestBuilder>,
    ReferenceIdRequestField<SmartPOSPixPaymentRequestBuilder>,
    MetadataRequestField<SmartPOSPixPaymentRequestBuilder>
