package com.welvetix.pos.requestfield

import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.plugin.DownloadThemeRequestField
import com.welvetix.pos.type.RequestBuilderBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestFieldTest {
    private class Builder : RequestBuilderBase<Builder>(), AmountRequestField<Builder>,
        TransactionIdRequestField<Builder>, RouteRequestField<Builder>, DownloadThemeRequestField<Builder>

    @Test
    fun builderFieldsAreReadBackByTheGetterCompanions() {
        val request = Builder().amount(1500L).transactionId("t-1").route("SmartPOS/pay").downloadTheme(false).build()

        assertEquals(1500L, AmountRequestField.amount(request))
        assertEquals("t-1", TransactionIdRequestField.transactionId(request))
        assertEquals("SmartPOS/pay", RouteRequestField.route(request))
        assertEquals(false, DownloadThemeRequestField.downloadTheme(request))
    }

    @Test
    fun absentFieldsReadAsNullOrTheirDefault() {
        val request = Builder().build()

        assertNull(AmountRequestField.amount(request))
        assertNull(TransactionIdRequestField.transactionId(request))
        assertNull(CallbackRequestField.callback(request))
        assertEquals(true, DownloadThemeRequestField.downloadTheme(request))
    }

    @Test
    fun canceledRequestCheckpointThrowsRequestCanceledUnlessASupplierGivesAnother() {
        val request = Builder().build()
        request.cancellationToken.checkpoint()

        request.cancel()

        assertTrue(runCatching { request.cancellationToken.checkpoint() }.exceptionOrNull() is ZoopRequestCanceledException)
        val own = IllegalStateException("own")
        assertEquals(own, runCatching { request.cancellationToken.checkpoint { own } }.exceptionOrNull())
    }
}
