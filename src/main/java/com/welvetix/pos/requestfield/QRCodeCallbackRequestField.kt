/*
 * Lets a request builder attach a callback receiving QRCodeData, which wraps one data string. The
 * static getter fetches the callback back from the built Request under the same public key,
 * passing null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface QRCodeCallbackRequestField<T>: Builder {

    companion object GETTER {
        const val QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK = "qtcode_callback"

        @JvmStatic
        fun qrCodeCallback(request: Request): Callback<QRCodeData>? = request.opt(QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK, null)
    }

    data class QRCodeData(
        val data: String,
    )

    fun qrCodeCallback(callback: Callback<QRCodeData>): T {
        fields[QRCODE_CALLBACK_REQUEST_FIELD__CALLBACK] = callback
        return this as T
    }
}
