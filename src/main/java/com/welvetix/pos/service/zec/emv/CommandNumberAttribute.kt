/*
 * Holds a Long that is written as decimal text padded to width. Before writing and after reading,
 * the value is first pulled into the clamp bounds and then checked against min and max. Because
 * clamping runs first, a value outside the clamp is moved to the nearest clamp bound before the
 * range check.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Attribute allowed type: [Long]
 */
class CommandNumberAttribute(name: String, width: Int) :
    CommandAttribute<CommandNumberAttribute>(name, width) {

    /**
     * The defaults span the whole Long range, so nothing is clamped or rejected until bounds are
     * set.
     */
    private var value = 0L
    private var min = Long.MIN_VALUE
    private var max = Long.MAX_VALUE
    private var minClamp = Long.MIN_VALUE
    private var maxClamp = Long.MAX_VALUE

    override fun beforeCopyTo() {
        super.beforeCopyTo()
        clampValues()
        validMinAndMaxRange()
    }

    override fun afterCopyFrom() {
        super.afterCopyFrom()
        clampValues()
        validMinAndMaxRange()
    }

    private fun clampValues() {
        // For example, with clamp(0, 99), 150 becomes 99. The else branch returns early and leaves
        // the value as it is.
        value = when {
            value < minClamp -> invoke(minClamp)
            value > maxClamp -> invoke(maxClamp)
            else -> return
        }
    }

    private fun validMinAndMaxRange() {
        // For example, with range(1, 10), a value of 0 throws ZoopException.
        if (value !in min..max) {
            throw ZoopException("emv attribute $name out of bound, valid range[min: $min, max:$max] but provided $value")
        }
    }

    /**
     * Reports width whatever the digit count. padValue never shortens the text, so a number with
     * more digits than width writes more bytes than width.
     */
    override val length: Int
        get() = width

    override fun serialize(outputStream: OutputStream) {
        val builder = StringBuilder()
        builder.append(value)
        padValue(builder, width)
        val number = builder.toString()

        builder.clear()

        outputStream.write(number.encodeToByteArray())
    }

    override fun deserialize(inputStream: InputStream) {
        val temp = ByteArray(width)
        inputStream.read(temp)
        // Reads width bytes and parses them as a Long. For example, "0042" gives 42, and text that
        // is not a number makes toLong throw.
        invoke(temp.decodeToString().toLong())
    }

    fun min(value: Long) = apply { this.min = value }
    fun max(value: Long) = apply { this.max = value }
    fun range(min: Long, max: Long) = min(min).max(max)
    fun clamp(min: Long, max: Long) = apply {
        minClamp = min
        maxClamp = max
    }

    operator fun invoke(number: Long) = run {
        // Setting a value does no clamping or range check; those run only in copyTo and copyFrom.
        value = number
        value
    }

    operator fun invoke(number: Int) = run {
        value = number.toLong()
        value
    }

    operator fun invoke() = value

    override fun toString(): String {
        return value.toString()
    }
}
