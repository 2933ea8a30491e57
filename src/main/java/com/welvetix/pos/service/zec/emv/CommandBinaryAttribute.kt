/*
 * Holds a byte array that must be exactly width bytes long. The length check runs when a value is
 * set through invoke, before writing and after reading, and it throws ZoopEMVException on a
 * mismatch.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Attribute allowed type: [ByteArray]
 */
class CommandBinaryAttribute(name: String, width: Int) :
    CommandAttribute<CommandBinaryAttribute>(name, width) {

    /**
     * Starts as width zero bytes, so a new attribute passes the length check before any value is
     * set.
     */
    private var value = ByteArray(width)

    override val length: Int
        get() = value.size

    override fun beforeCopyTo() {
        super.beforeCopyTo()
        valid()
    }

    override fun afterCopyFrom() {
        super.afterCopyFrom()
        valid()
    }

    private fun valid() {
        validLength()
    }

    private fun validLength() {
        // For example, width 8 with 6 bytes set throws here.
        if (length != width) {
            throw ZoopEMVException("the attribute $name has $length bytes when the permitted is $width bytes")
        }
    }

    override fun serialize(outputStream: OutputStream) {
        outputStream.write(value, 0, length)
    }

    override fun deserialize(inputStream: InputStream) {
        val temp = ByteArray(width)
        // Only the bytes read are kept, so a short stream fails the length check in invoke.
        val read = inputStream.read(temp)
        // read may return -1 at the end of the stream, and coerceAtLeast turns that into an empty
        // copy instead of a negative size.
        invoke(temp.copyOf(read.coerceAtLeast(0)))
    }

    operator fun invoke(bytes: ByteArray) = run {
        // The value is stored before the check, so bytes that fail it stay stored when the
        // exception is thrown.
        value = bytes
        valid()
        value
    }

    operator fun invoke() = value

    override fun toString(): String {
        // Decodes the bytes as UTF-8.
        return value.decodeToString()
    }
}
