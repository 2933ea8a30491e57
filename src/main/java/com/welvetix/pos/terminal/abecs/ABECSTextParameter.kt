/*
 * Text parameter whose subclasses supply the sizes; the string starts empty, is set and read via
 * invoke, and is written by toABECSText using dataSize.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

abstract class ABECSTextParameter(fieldId: UShort) : ABECSParameter(fieldId) {
    protected var value: String = ""

    final override fun serializeData(outputStream: OutputStream) {
        outputStream.write(value.toABECSText(dataSize))
    }

    operator fun invoke() = value

    operator fun invoke(newValue: String) {
        this.value = newValue
    }

    override fun toString(): String = "$fieldId = $value"
}
