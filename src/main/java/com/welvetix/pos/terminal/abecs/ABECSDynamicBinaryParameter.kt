package com.welvetix.pos.terminal.abecs

open class ABECSDynamicBinaryParameter internal constructor(
    fieldId: UShort,
    maxDataSize: Short = MAX_DATA_SIZE
) : ABECSBinaryParameter(fieldId) {

    //#region Built-in Constructors

    init {
        // Values below 0 or above 995 throw.
        if (MIN_DATA_SIZE > maxDataSize || maxDataSize > MAX_DATA_SIZE)
            throw IllegalArgumentException("`maxLength` must be between 0 and 995.")
    }

    //#endregion Built-in Constructors

    //#region Inherited Properties

    final override val minDataSize: Short = 0
    final override val maxDataSize = maxDataSize
    /**
     * value.size is limited to the range 0..maxDataSize. For example, 1000 bytes with a maximum of
     * 995 gives 995.
     */
    override final val dataSize: Short
        get() = value.size.coerceIn(minDataSize.toInt(), maxDataSize.toInt()).toShort()

    //#endregion Inherited Properties

}
