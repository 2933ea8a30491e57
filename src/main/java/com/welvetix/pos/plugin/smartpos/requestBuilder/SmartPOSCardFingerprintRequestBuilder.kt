/*
 * Builds a card fingerprint request from a route, a message callback and a result callback typed
 * with SmartPOSCardFingerprintResponse, each set through setters returning this builder.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.MessageCallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase

class SmartPOSCardFingerprintRequestBuilder :
    RequestBuilderBase<SmartPOSCardFingerprintRequestBuilder>(),
    RouteRequestField<SmartPOSCardFingerprintRequestBuilder>,
    CallbackRequestField<SmartPOSCardFingerprintRequestBuilder, SmartPOSCardFingerprintResponse>,
    MessageCallbackRequestField<SmartPOSCardFingerprintRequestBuilder>
