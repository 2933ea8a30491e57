/*
 * Declares a builder whose callback is typed with a WeakReference to PublicDevice. That reference
 * does not keep the device object reachable, so its get() can return null once the object is
 * collected.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PublicDevice
import com.welvetix.pos.requestfield.CallbackRequestField
import com.welvetix.pos.requestfield.RouteRequestField
import com.welvetix.pos.type.RequestBuilderBase
import java.lang.ref.WeakReference

@Suppress("unused")
class SmartPOSPublicDeviceRequestBuilder :
    RequestBuilderBase<SmartPOSPublicDeviceRequestBuilder>(),
    RouteRequestField<SmartPOSPublicDeviceRequestBuilder>,
    CallbackRequestField<SmartPOSPublicDeviceRequestBuilder, WeakReference<PublicDevice>>
