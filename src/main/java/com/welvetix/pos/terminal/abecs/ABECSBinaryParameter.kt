/*
 * Holds a raw byte value and writes it through the plain binary encoding, at the length given by
 * the subclass's dataSize. Calling the parameter with no argument returns the stored array.
 * Calling it with a ByteArray stores that array by reference.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

abstract class ABECSBinaryParameter internal constructor(fieldId: UShort) :
    ABECSParameter(fieldId) {

    protected var value: ByteArray = ByteArray(0)

    final override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSBinary(length = dataSize))
    }

    operator fun invoke() = value

    operator fun invoke(newValue: ByteArray) {
        value = newValue
    }

    // Stores a copy of the unsigned bytes
    operator fun invoke(newValue: UByteArray) = invoke(newValue.toByteArray())
    override fun toString() = "${fieldId} = [${value.size} bytes]"
}
