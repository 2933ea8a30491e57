/*
 * Holds a signed number parameter whose data length is fixed when it is built. The value starts at
 * 0 and is read or set through the invoke overloads; Byte, Short and Int widen to Long.
 * serializeData writes it through toABECSNumber at that length.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

open class ABECSNumberParameter(fieldId: UShort, inputLength: Short) : ABECSParameter(fieldId) {
    init {
        // Lengths outside 0..995 throw here, before the size properties below are set; 0 passes.
        if (inputLength !in MIN_DATA_SIZE..MAX_DATA_SIZE) {
            throw IllegalArgumentException("`length` must be between $MIN_DATA_SIZE and $MAX_DATA_SIZE.")
        }
    }

    private var value: Long = 0L

    /**
     * All three sizes equal inputLength; for example, 12 gives size 16 with the 4-unit header.
     */
    final override val minDataSize: Short = inputLength
    final override val maxDataSize: Short = inputLength
    final override val dataSize: Short = inputLength

    final override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSNumber(dataSize))
    }

    operator fun invoke() = value

    operator fun invoke(newValue: Byte) {
        invoke(newValue.toLong())
    }

    operator fun invoke(newValue: Short) {
        invoke(newValue.toLong())
    }

    operator fun invoke(newValue: Int) {
        invoke(newValue.toLong())
    }

    operator fun invoke(newValue: Long) {
        this.value = newValue
    }

    override fun toString(): String = "$fieldId = $value"
}
