/*
 * Text parameter whose serialized size tracks its string value's length, clamped between zero and
 * a maximum fixed at construction.
 */
package com.welvetix.pos.terminal.abecs

/**
 * ABECS dynamic text length parameter.
 * Data is represented by a string.
 */
public open class ABECSDynamicTextParameter(
    fieldId: UShort,
    public final override val maxDataSize: Short = MAX_DATA_SIZE,
) : ABECSTextParameter(fieldId) {
    final override val minDataSize: Short = 0
    /**
     * Counts characters, e.g. a 10-character value with maxDataSize 8 reports 8.
     */
    final override val dataSize: Short
        get() = value.length.toShort().coerceAtLeast(minDataSize).coerceAtMost(maxDataSize)

    init {
        require(!(maxDataSize < MIN_DATA_SIZE || MAX_DATA_SIZE < maxDataSize)) { "`maxLength` must be between 0 and 995." }
    }
}
