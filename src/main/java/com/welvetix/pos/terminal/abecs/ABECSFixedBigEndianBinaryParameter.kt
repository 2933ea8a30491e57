package com.welvetix.pos.terminal.abecs

/**
 * Fixed binary ABECS parameter with big endian data.
 * Data is represented by a fixed length of binary data.
 */
public open class ABECSFixedBigEndianBinaryParameter(
    fieldId: UShort,
    public final override val minDataSize: Short,
) : ABECSBigEndianBinaryParameter(fieldId) {
    /**
     * Min, max and dataSize all equal the constructor length, so the size never depends on the
     * value.
     */
    public final override val maxDataSize: Short
        get() = minDataSize
    final override val dataSize: Short = minDataSize

    init {
        require(!(minDataSize < MIN_DATA_SIZE || MAX_DATA_SIZE < minDataSize)) { "`length` must be between 0 and 995." }
    }
}
