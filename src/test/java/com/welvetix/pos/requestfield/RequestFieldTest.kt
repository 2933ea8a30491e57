/*
 * Checks request cancellation checkpoints, parsing of card brands, ISO 4217 currency codes, and
 * string helpers for tag 5F24 expiry, receipt dates and CPF/CNPJ. Each test stands alone and uses
 * only the values it builds.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.exception.ZoopRequestCanceledException
import com.welvetix.pos.type.CardBrand
import com.welvetix.pos.type.Currency
import com.welvetix.pos.type.RequestBuilderBase
import com.welvetix.pos.utils.ExpirationDateService
import com.welvetix.pos.utils.getCNPJ
import com.welvetix.pos.utils.getCPF
import com.welvetix.pos.utils.getDate
import java.time.Year
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RequestFieldTest {
    /**
     * A bare builder, enough to build a request that carries a cancellation token.
     */
    private class Builder : RequestBuilderBase<Builder>()

    @Test
    fun canceledRequestCheckpointThrowsRequestCanceledUnlessASupplierGivesAnother() {
        val request = Builder().build()
        /**
         * Before cancel() the checkpoint returns without throwing.
         */
        request.cancellationToken.checkpoint()

        request.cancel()

        assertTrue(runCatching { request.cancellationToken.checkpoint() }.exceptionOrNull() is ZoopRequestCanceledException)
        val own = IllegalStateException("own")
        /**
         * When a supplier is given, its exception is thrown itself in place of
         * ZoopRequestCanceledException.
         */
        assertEquals(own, runCatching { request.cancellationToken.checkpoint { own } }.exceptionOrNull())
    }

    @Test
    fun chinaUnionPayIsParsedWithSpaces() = assertEquals(CardBrand.CHINA_UNION_PAY, CardBrand.from("China Union Pay"))

    @Test
    fun currencyCodesAreTheIso4217Ones() {
        assertEquals(listOf<Short>(116, 780, 967), listOf(Currency.KHR.code, Currency.TTD.code, Currency.ZMW.code))
    }

    @Test
    fun expirationDateOfTag5F24DifferingFromTheCardReadIsReported() {
        // The card-read expiry "2812" sits at offset 301. Tag 5F24 "281231" matches it and gives
        // true; "301231" differs and gives false.
        val getCard = " ".repeat(301) + "2812" + " ".repeat(37)

        assertFalse(ExpirationDateService().checkExpirationDate(getCard, "5F2403301231"))
        assertTrue(ExpirationDateService().checkExpirationDate(getCard, "5F2403281231"))
    }

    @Test
    fun receiptDatesWithAYearAreRead() {
        // Both day-first and year-first receipt dates come back as dd/MM with the current year,
        // not the year written.
        val year = Year.now().value
        assertEquals("05/03/$year", "VENDA\n05/03/2024 10:00".getDate())
        assertEquals("05/03/$year", "VENDA\n2024/03/05 10:00".getDate())
    }

    @Test
    fun punctuatedCpfAndCnpjAreRead() {
        assertEquals("123.456.789-09", "LOJA\nCPF: 123.456.789-09\n".getCPF())
        assertEquals("12.345.678/0001-95", "LOJA\nCNPJ: 12.345.678/0001-95\n".getCNPJ())
    }
}
