/*
 * Builder for a key-validation request that adds no members of its own and only combines the base
 * builder with a route field and a callback field whose result type is
 * SmartPOSZoopKeyValidationResponse.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSZoopKeyValidationRequestBuilder : RequestBuilderBase<SmartPOSZoopKeyValidationRequestBuilder>(),
    RouteRequestField<SmartPOSZoopKeyValidationRequestBuilder>,
    CallbackRequestField<SmartPOSZoopKeyValidationRequestBuilder, SmartPOSZoopKeyValidationResponse>
