package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.PlatformByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EMVCommandTest {

    private fun parse(command: EMVCommand, text: String) =
        command.apply { copyFrom(PlatformByteArrayInputStream(text.encodeToByteArray())) }

    @Test
    fun lookupResolvesSharedCommandsByNameAndRejectsUnknownOnes() {
        val table = EMVCommandLookUpTable()

        assertTrue(table.lookup("GTS00201") is EMVCommands.Shared.GTS)
        assertTrue(table.lookup("CPF000003abc") is EMVCommands.Shared.CPF)
        assertNull(table.lookup("XYZ000"))
        assertNull(table.lookup(""))
    }

    @Test
    fun lookupTurnsATableRecordOfType2IntoTLX() {
        val table = EMVCommandLookUpTable()

        assertTrue(table.lookup("TLR00000000200") is EMVCommands.Shared.TLX)
        assertTrue(table.lookup("TLR00000000100") is EMVCommands.Shared.TLR)
    }

    @Test
    fun parsesFieldsAfterTheHeadersAndWritesTheSameFrameBack() {
        val gts = parse(EMVCommands.Shared.GTS(), "GTS00201") as EMVCommands.Shared.GTS
        assertEquals(1L, gts.locale())
        assertEquals("GTS00201", gts.toString())

        val cpf = parse(EMVCommands.Shared.CPF(), "CPF000003abc") as EMVCommands.Shared.CPF
        assertEquals("abc", cpf.message())
    }

    @Test
    fun encodesDynamicFieldsWithTheirLengthPrefix() {
        val cpf = EMVCommands.Shared.CPF().apply { message("Falha") }
        assertEquals("CPF000005Falha", cpf.toString())

        val rmc = EMVCommands.Shared.END().toRMC()
        assertEquals("RMC000", rmc.toString())
        assertEquals("", rmc.texto())
    }

    @Test(expected = ZoopException::class)
    fun numberOutsideItsBoundsIsRejectedOnEncoding() {
        EMVCommands.Shared.DWK().apply {
            encryptionMode(5)
            publicKey("k")
            publicKeyExponent("e")
        }.toString()
    }

    @Test(expected = ZoopException::class)
    fun dynamicLengthBeyondTheAvailableBytesIsRejectedOnParsing() {
        parse(EMVCommands.Shared.CPF(), "CPF000010abc")
    }
}
