/*
 * Unsigned version of the number parameter: it holds a ULong that starts at 0, and its data length
 * is fixed when it is built. The invoke overloads widen UByte, UShort and UInt to ULong and pass
 * it to the ULong overload. serializeData writes the value through toABECSNumber at that length.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

@OptIn(ExperimentalUnsignedTypes::class)
open class ABECSUnsignedNumberParameter(fieldId: UShort, inputLength: Short) : ABECSParameter(fieldId) {
    init {
        // Uses the same 0..995 check as the signed class; it runs before the size properties below
        // are set.
        if (inputLength !in MIN_DATA_SIZE..MAX_DATA_SIZE) {
            throw IllegalArgumentException("`length` must be between $MIN_DATA_SIZE and $MAX_DATA_SIZE.")
        }
    }

    private var value: ULong = 0u

    /**
     * inputLength 6 gives dataSize 6 and a size of 10 once the 4-unit header is added.
     */
    final override val minDataSize: Short = inputLength
    final override val maxDataSize: Short = inputLength
    final override val dataSize: Short = inputLength

    final override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSNumber(dataSize))
    }

    operator fun invoke() = value

    operator fun invoke(newValue: UByte) {
        invoke(newValue.toULong())
    }

    operator fun invoke(newValue: UShort) {
        invoke(newValue.toULong())
    }

    operator fun invoke(newValue: UInt) {
        invoke(newValue.toULong())
    }

    operator fun invoke(newValue: ULong) {
        this.value = newValue
    }

    override fun toString(): String = "$fieldId = ${value.toString()}"
}
