/*
 * Records SmsParameters on a request builder under a private key, so reading them back goes
 * through the static getter, which passes null as the fallback. The setter returns the builder
 * cast to T for chaining.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.collection.SmsParameters
import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

import kotlin.jvm.JvmStatic

interface SmsParametersRequestField<T>: Builder {

    companion object GETTER {
        private const val SMS_PARAMETERS_FIELD_REQUEST__VALUE = "smsParameters"

        @JvmStatic
        fun smsParameters(request: Request): SmsParameters? = request.opt(SMS_PARAMETERS_FIELD_REQUEST__VALUE, null)
    }

    fun smsParameters(smsParameters: SmsParameters): T {
        fields[SMS_PARAMETERS_FIELD_REQUEST__VALUE] = smsParameters
        return this as T
    }
}
