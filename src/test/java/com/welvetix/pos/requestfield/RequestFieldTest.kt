package com.welvetix.pos.requestfield

import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.type.RequestBuilderBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestFieldTest {
    private class Builder : RequestBuilderBase<Builder>()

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
