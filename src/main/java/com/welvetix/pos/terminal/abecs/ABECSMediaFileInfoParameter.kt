/*
 * Describes a media file as parameter 31: its size, CRC16 and image type, followed by three filler
 * units written from the number 0. Min, max and current data size all return the sum of the four
 * length constants, 4 + 2 + 1 + 3 = 10. So the header's size field holds 10 whatever the values
 * are, and serializeData writes the four parts in that order.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream
import kotlin.text.HexFormat
import kotlin.text.toHexString

class ABECSMediaFileInfoParameter : ABECSParameter(31u) {
    companion object {
        const val FILE_SIZE_LENGTH: Short = 4
        const val CRC16_LENGTH: Short = 2
        const val FILE_TYPE_LENGTH: Short = 1
        const val UNUSED_LENGTH: Short = 3

        @OptIn(ExperimentalStdlibApi::class)
        private val crc16PrintHexFormat by lazy { HexFormat { number { prefix = "0x"; suffix = ""; removeLeadingZeros = false } } }
    }

    enum class FileType(val value: UByte) {
        NONE(0u),
        PNG(1u),
        JPG(2u),
        GIF(3u)
    }

    var fileSize: UInt = 0u // specifies the file size
    var crc16: UShort = 0u // CRC16 of the file
    var fileType: FileType = FileType.NONE // defines the file type

    override val minDataSize: Short
        get() = (FILE_SIZE_LENGTH + CRC16_LENGTH + FILE_TYPE_LENGTH + UNUSED_LENGTH).toShort()
    override val maxDataSize: Short
        get() = minDataSize
    override val dataSize: Short
        get() = minDataSize

    override fun serializeData(outputStream: OutputStream) {
        outputStream.write(fileSize.toABECSBigEndianBinary(FILE_SIZE_LENGTH))
        outputStream.write(crc16.toABECSBigEndianBinary(CRC16_LENGTH))
        outputStream.write(fileType.value.toABECSBinary(FILE_TYPE_LENGTH))
        // Writing the filler keeps the payload as long as the dataSize that serialize already put
        // in the header.
        outputStream.write(0.toABECSBinary(UNUSED_LENGTH))
    }

    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String =
        "$fieldId = { fileSize = $fileSize, crc16 = ${crc16.toHexString(crc16PrintHexFormat)}, fileType = ${fileType.name} }"
}
