/*
 * Declares a table load request builder with no members of its own. RequestBuilderBase plus route,
 * message callback, serial number and callback fields define it, and the callback is typed with
 * SmartPOSTableLoadResponse.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.requestfield.SerialNumberRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSTableLoadRequestBuilder :
    RequestBuilderBase<SmartPOSTableLoadRequestBuilder>(),
    RouteRequestField<SmartPOSTableLoadRequestBuilder>,
    MessageCallbackRequestField<SmartPOSTableLoadRequestBuilder>,
    SerialNumberRequestField<SmartPOSTableLoadRequestBuilder>,
    CallbackRequestField<SmartPOSTableLoadRequestBuilder, SmartPOSTableLoadResponse>
