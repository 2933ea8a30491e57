/*
 * Holds one Long and writes it as a zero-padded upper-case hex ASCII field whose width is fixed at
 * construction. invoke() reads the value, invoke(x) replaces it, and serializeData emits it.
 */
package com.welvetix.pos.terminal.abecs

import com.welvetix.pos.utils.stream.OutputStream

/**
 * Fixed hexadecimal text ABECS parameter with char padding.
 * Data is represented by a fixed length of hexadecimal data (ASCII).
 *
 * Hexadecimal values are zero left-padded.
 */
public open class ABECSHexNumberParameter(
    fieldId: UShort,
    public final override val minDataSize: Short,
) : ABECSParameter(fieldId) {
    public final override val dataSize: Short
    public final override val maxDataSize: Short
        get() = minDataSize
    private var value: Long = 0

    init {
        require(!(minDataSize < MIN_DATA_SIZE || MAX_DATA_SIZE < minDataSize)) { "`length` must be between 0 and 995." }
        this.dataSize = minDataSize
    }

    final override fun serializeData(outputStream: OutputStream) {
        // For example, value 10 with dataSize 4 writes "000A", and digits beyond that width are
        // dropped.
        outputStream.write(value.toABECSHexNumber(dataSize))
    }

    public operator fun invoke(): Long = value

    /**
     * Sign-extends, so invoke((-1).toByte()) stores -1L, which serializes as all 'F'.
     */
    public operator fun invoke(newValue: Byte) {
        value = newValue.toLong()
    }

    public operator fun invoke(newValue: Short) {
        value = newValue.toLong()
    }

    public operator fun invoke(newValue: Int) {
        value = newValue.toLong()
    }

    public operator fun invoke(newValue: Long) {
        value = newValue
    }

    /**
     * Shows all 16 lower-case digits after 0x, e.g. 0x000000000000000a.
     */
    override fun toString() = "$fieldId = ${value.toHexString(printHexFormat)}"

    public companion object {
        private val printHexFormat by lazy {
            HexFormat {
                number.apply {
                    prefix = "0x"
                    suffix = ""
                    removeLeadingZeros = false
                }
            }
        }
    }
}
