package com.welvetix.pos.terminal.abecs

/**
 * Fixed text ABECS parameter.
 * Data is represented by a fixed length of alphanumeric data.
 */
public open class ABECSFixedTextParameter(
    fieldId: UShort,
    public final override val minDataSize: Short,
) : ABECSTextParameter(fieldId) {
    /**
     * The text length is fixed: min, max and dataSize all equal the given length.
     */
    public final override val maxDataSize: Short
        get() = minDataSize
    final override val dataSize: Short = minDataSize

    init {
        require(!(minDataSize < MIN_DATA_SIZE || MAX_DATA_SIZE < minDataSize)) { "`length` must be between 0 and 995." }
    }
}
