/*
 * Builds a card detection request from a route, a card detection type and a callback typed with
 * SmartPOSCardDetectionResponse, all set as chained calls on one builder.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.CardDetectionTypeRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSCardDetectionRequestBuilder :
    RequestBuilderBase<SmartPOSCardDetectionRequestBuilder>(),
    RouteRequestField<SmartPOSCardDetectionRequestBuilder>,
    CallbackRequestField<SmartPOSCardDetectionRequestBuilder, SmartPOSCardDetectionResponse>,
    CardDetectionTypeRequestField<SmartPOSCardDetectionRequestBuilder>
