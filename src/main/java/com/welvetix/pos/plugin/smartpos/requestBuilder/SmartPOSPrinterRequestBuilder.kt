/*
 * Declares a printer request builder built only from RequestBuilderBase and four interfaces.
 * PrintDataRequestField comes from this plugin's own requestField package rather than the shared
 * one, and the callback is typed with SmartPOSPrinterResponse.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.plugin.smartpos.requestField.PrintDataRequestField
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.ReceiptTypeRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

@Suppress("unused")
class SmartPOSPrinterRequestBuilder :
    RequestBuilderBase<SmartPOSPrinterRequestBuilder>(),
    RouteRequestField<SmartPOSPrinterRequestBuilder>,
    PrintDataRequestField<SmartPOSPrinterRequestBuilder>,
    ReceiptTypeRequestField<SmartPOSPrinterRequestBuilder>,
    CallbackRequestField<SmartPOSPrinterRequestBuilder, SmartPOSPrinterResponse>
