/*
 * Base for each ABECS parameter: serialize writes the field id, then dataSize, each through
 * toABECSBigEndianBinary with a length of 2. It then calls the subclass's serializeData for the
 * payload.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

@OptIn(ExperimentalUnsignedTypes::class)
abstract class ABECSParameter(val fieldId: UShort) {
    companion object {
        const val ID_LENGTH: Short = 2
        const val SIZE_LENGTH: Short = 2

        const val MIN_DATA_SIZE: Short = 0
        /**
         * The number subclasses check their lengths against this 0..995 range.
         */
        const val MAX_DATA_SIZE: Short = 995
    }

    /**
     * The header is 2 + 2 = 4; size adds dataSize, so a 10-unit payload gives 14.
     */
    val headerSize: Short = (ID_LENGTH + SIZE_LENGTH).toShort()
    abstract val minDataSize: Short
    abstract val maxDataSize: Short
    abstract val dataSize: Short
    val size: Short
        get() = (headerSize + dataSize).toShort()

    protected abstract fun serializeData(outputStream: OutputStream)

    fun serialize(outputStream: OutputStream) {
        outputStream.write(fieldId.toABECSBigEndianBinary(ID_LENGTH))
        outputStream.write(dataSize.toABECSBigEndianBinary(SIZE_LENGTH))
        serializeData(outputStream)
    }
}
