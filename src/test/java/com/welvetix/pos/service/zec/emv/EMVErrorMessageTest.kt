/*
 * Checks getErrorMessage, which maps a pinpad error to an app message and a space-padded text for
 * the mPOS display. CANCEL has its own wording, grouped errors share one text and differ only by
 * numeric code, and an unlisted error falls back to "Erro inesperado" with its code.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadError
import org.junit.Assert.assertEquals
import org.junit.Test

class EMVErrorMessageTest {

    @Test
    fun cancelHasItsOwnMessages() {
        assertEquals(
            ErrorMessage("Operação cancelada", "   OPERACAO        CANCELADA    "),
            getErrorMessage(PinPadError.CANCEL)
        )
    }

    @Test
    fun groupedPinpadErrorsShareOneMessageAndDifferByCode() {
        val timeout = getErrorMessage(PinPadError.TIMEOUT)
        // The mPOS text is the uppercase form with one space on each side. TIMEOUT shows code 12
        // and COMMUNICATION_TIMEOUT shows 34 under the same words.
        assertEquals("Erro pinpad - 12", timeout.appError)
        assertEquals(" ERRO PINPAD - 12 ", timeout.mPOSError)
        assertEquals("Erro pinpad - 34", getErrorMessage(PinPadError.COMMUNICATION_TIMEOUT).appError)
    }

    @Test
    fun unlistedErrorFallsToTheUnexpectedMessageWithItsCode() {
        // UNKNOWN is not listed, so it takes the fallback text with its code 255.
        assertEquals(
            ErrorMessage("Erro inesperado - 255", " ERRO INESPERADO       - 255     "),
            getErrorMessage(PinPadError.UNKNOWN)
        )
    }
}
