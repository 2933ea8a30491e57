package com.welvetix.pos.terminal.abecs

open class ABECSDynamicBigEndianBinaryParameter internal constructor(
    fieldId: UShort,
    maxDataSize: UShort = 995u
) : ABECSBigEndianBinaryParameter(fieldId) {

    //#region Built-in Constructors

    init {
        // A UShort is never below 0, so only values above 995 throw.
        if (0u > maxDataSize || maxDataSize > 995u)
            throw IllegalArgumentException("`maxLength` must be between 0 and 995.")
    }

    //#endregion Built-in Constructors

    //#region Inherited Properties

    final override val minDataSize = 0u.toUShort()
    final override val maxDataSize = maxDataSize
    /**
     * value.size is limited to the range 0..maxDataSize. For example, 1000 bytes with a maximum of
     * 995 gives 995.
     */
    override final val dataSize: UShort
        get() = minOf(maxOf(minDataSize, value.size.toUShort()), maxDataSize)

    //#endregion Inherited Properties

}
