/*
 * Builds an API settings request from a route and a callback whose result type is
 * SmartPOSApiSettingsResponse, each set through chained setters from the mixed-in fields.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSApiSettingsRequestBuilder :
    RequestBuilderBase<SmartPOSApiSettingsRequestBuilder>(),
    RouteRequestField<SmartPOSApiSettingsRequestBuilder>,
    CallbackRequestField<SmartPOSApiSettingsRequestBuilder, SmartPOSApiSettingsResponse>
