/*
 * Builds a pin pad command from a name field, a length field and the encoded parameters in the
 * order they were added. Subclasses register fields through the protected helpers. Each helper
 * appends the parameter to an internal list and returns it, so the subclass can keep it as a
 * property and set it later. The size properties are recomputed from the current parameters on
 * every read. As a result, changing a dynamic value changes the length header that serialize
 * writes.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.terminal.PinPadCommand
import com.welvetix.pos.utils.stream.OutputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream

abstract class ABECSCommand protected constructor(
    val name: String
) : PinPadCommand {

    //#region Static Fields

    companion object {

        /**
         * Both header fields have length 3, so headerSize is 6.
         */
        const val NAME_LENGTH: Short = 3
        const val SIZE_LENGTH: Short = 3

    }

    //#endregion Static Fields

    //#region Built-in Properties

    val headerSize = (NAME_LENGTH + SIZE_LENGTH).toUShort()
    /**
     * For example, parameters reporting sizes 5 and 12 give 6 + 17 = 23.
     */
    val size: UShort get() = (headerSize + dataSize).toUShort()
    private val _parameters = ArrayList<ABECSParameter>()
    val parameters: List<ABECSParameter> get() = _parameters
    val dataSize: UShort
        get() {
            var size: UShort = 0u
            for (parameter in parameters)
                // UShort addition yields a UInt, so each sum is narrowed back with toUShort, which
                // wraps past 65535.
                size = (size + parameter.size.toUShort()).toUShort()
            return size
        }

    //#endregion Built-in Properties

    //#region Built-in Methods

    override fun toByteArray(): ByteArray {
        // Passes size as the initial size of the stream; serialize does the actual writing.
        val stream = PlatformByteArrayOutputStream(size.toInt())
        serialize(stream)
        return stream.toByteArray()
    }

    fun serialize(outputStream: OutputStream) {
        outputStream.write(name.toABECSText(length = NAME_LENGTH))
        // The length header counts only parameter bytes, not the six header bytes.
        outputStream.write(dataSize.toABECSNumber(length = SIZE_LENGTH))
        // Parameters are written in registration order, which for subclass properties follows
        // their initialization order.
        for (parameter in parameters) parameter.serialize(outputStream)
    }

    //#region Parameter Methods

    protected fun text(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSFixedTextParameter(fieldId, length))

    /**
     * maxLength defaults to the largest allowed size; the dynamic parameter's constructor throws
     * if maxLength falls outside 0..MAX_DATA_SIZE.
     */
    protected fun dynamicText(
        fieldId: UShort,
        maxLength: Short = ABECSParameter.MAX_DATA_SIZE
    ) = addParameter(ABECSDynamicTextParameter(fieldId, maxLength))

    protected fun number(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSNumberParameter(fieldId, length))

    protected fun unsignedNumber(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSUnsignedNumberParameter(fieldId, length))

    protected fun hexNumber(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSHexNumberParameter(fieldId, length))

    protected fun binary(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSFixedBinaryParameter(fieldId, length))

    protected fun dynamicBinary(
        fieldId: UShort,
        maxLength: Short = ABECSParameter.MAX_DATA_SIZE
    ) = addParameter(ABECSDynamicBinaryParameter(fieldId, maxLength))

    protected fun bigEndianBinary(
        fieldId: UShort,
        length: Short
    ) = addParameter(ABECSFixedBigEndianBinaryParameter(fieldId, length))

    protected fun dynamicBigEndianBinary(
        fieldId: UShort,
        maxLength: Short = ABECSParameter.MAX_DATA_SIZE
    ) = addParameter(ABECSDynamicBigEndianBinaryParameter(fieldId, maxLength))

    /**
     * Returns the concrete type T so each helper keeps its specific parameter type. Field ids are
     * not checked for duplicates, so adding the same id twice serializes it twice.
     */
    protected fun <T : ABECSParameter> addParameter(param: T): T {
        _parameters.add(param)
        return param
    }

    //#endregion Parameter Methods

    override fun toString(): String =
        "$name = { ${parameters.joinToString(", ")} }"

    //#endregion Built-in Methods

}
