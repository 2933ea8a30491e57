/*
 * Pins the ABECS byte encoding of pinpad commands. A frame is a three-letter name and a
 * three-digit decimal length of the parameter bytes, followed by each parameter as a 2-byte
 * big-endian id, a 2-byte big-endian size and its data. The test also checks how the number
 * helpers truncate values and order bytes.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.terminal.PinPadCommands
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ABECSCommandTest {

    @Test
    fun encodesNameDecimalLengthThenBigEndianIdAndSizeOfEachParameter() {
        val command = PinPadCommands.MediaLoadRecord()
        command.FileDataBlock(byteArrayOf(1, 2, 3, 4))

        // The length is 008: 4 bytes of id and size plus 4 data bytes. The id is 0x000F and the
        // size is 4.
        val expected = "MLR008".encodeToByteArray() + byteArrayOf(0x00, 0x0F, 0x00, 0x04, 1, 2, 3, 4)
        assertArrayEquals(expected, command.toByteArray())
    }

    @Test
    fun fixedTextParameterIsPaddedWithSpacesAndCutToItsLength() {
        val command = PinPadCommands.DisplayFile()
        command.FileName("LOGO")
        // The length is 012: 4 header bytes plus the 8-byte name field. The id is 0x001E, and
        // "LOGO" is padded with four spaces.
        assertArrayEquals(
            "DSI012".encodeToByteArray() + byteArrayOf(0x00, 0x1E, 0x00, 0x08) + "LOGO    ".encodeToByteArray(),
            command.toByteArray()
        )

        command.FileName("LONGFILENAME")
        // Bytes 10 to 17 are the name data, after 6 bytes of name and length and 4 of id and size.
        // "LONGFILENAME" keeps only its first 8 characters.
        assertEquals("LONGFILE", command.toByteArray().copyOfRange(10, 18).decodeToString())
    }

    @Test
    fun mediaFileInfoWritesSizeAndCrcBigEndianThenTypeAndThreeZeroBytes() {
        val command = PinPadCommands.MediaLoadInit()
        command.FileName("IMG")
        command.FileInfo.fileSize = 0x010203u
        command.FileInfo.crc16 = 0xABCDu
        command.FileInfo.fileType = ABECSMediaFileInfoParameter.FileType.PNG

        val bytes = command.toByteArray()
        // 12 bytes of file name parameter plus 14 of file info
        assertEquals("MLI026", bytes.copyOfRange(0, 6).decodeToString())
        // Offset 18 skips the 6-byte frame head and the 12-byte name parameter. Size 0x010203
        // becomes 00 01 02 03, the CRC becomes AB CD, PNG becomes 1, and three zero bytes follow,
        // making 10 data bytes.
        assertArrayEquals(
            byteArrayOf(0x00, 0x1F, 0x00, 0x0A, 0x00, 0x01, 0x02, 0x03, 0xAB.toByte(), 0xCD.toByte(), 1, 0, 0, 0),
            bytes.copyOfRange(18, 32)
        )
    }

    @Test
    fun dynamicBinaryDataIsCutTo995Bytes() {
        val command = PinPadCommands.MediaLoadRecord()
        command.FileDataBlock(ByteArray(1000) { 7 })

        val bytes = command.toByteArray()
        // The 1000 bytes are cut to 995 so the length, 4 + 995 = 999, still fits three decimal
        // digits. The frame totals 1005 bytes.
        assertEquals("MLR999", bytes.copyOfRange(0, 6).decodeToString())
        assertEquals(6 + 4 + 995, bytes.size)
    }

    @Test
    fun numberFormatsKeepTheLowDigitsAndBytes() {
        // Only the low digits are kept: 12345 in 3 digits becomes "345", and 255 in 4 hex digits
        // becomes "00FF". toABECSBinary writes the bytes low first and pads at the end, while the
        // big-endian form right-aligns them.
        assertEquals("345", 12345.toABECSNumber(3).decodeToString())
        assertEquals("00FF", 255.toABECSHexNumber(4).decodeToString())
        assertArrayEquals(byteArrayOf(0x34, 0x12, 0, 0), 0x1234.toShort().toABECSBinary(4))
        assertArrayEquals(byteArrayOf(0, 0, 0x12, 0x34), 0x1234.toShort().toABECSBigEndianBinary(4))
    }
}
