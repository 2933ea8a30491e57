package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Attribute allowed type: [String]
 */
class CommandDynamicAttribute(name: String, private val lengthSize: Int) :
    CommandAttribute<CommandDynamicAttribute>(name, 0) {

    private var value: String = ""

    /**
     * Counts the prefix plus the UTF-8 bytes written. For example, lengthSize 3 and "abcd" give 7.
     */
    override val length: Int
        get() = lengthSize + value.encodeToByteArray().size

    override fun serialize(outputStream: OutputStream) {
        val builder = StringBuilder()
        // The prefix is the decimal count of the UTF-8 bytes written, as the reader reads bytes.
        // For example, "abcd" with lengthSize 3 and default padding gives "004", "Olá" "004".
        builder.append(value.encodeToByteArray().size)
        padValue(builder, lengthSize)
        val length = builder.toString()
        builder.clear()

        builder.append(value)
        // Padding to its own length adds nothing.
        padValue(builder, value.length)
        val dynamicValue = builder.toString()
        builder.clear()

        outputStream.write(length.encodeToByteArray())
        outputStream.write(dynamicValue.encodeToByteArray())
    }

    override fun deserialize(inputStream: InputStream) {
        val available = inputStream.available()
        // With fewer than lengthSize bytes left, nothing is read and the previous value stays.
        if (available < lengthSize) {
            return
        }
        val length = ByteArray(lengthSize)
        inputStream.read(length)

        // A non-numeric prefix throws NumberFormatException.
        val contentLength = length.decodeToString().toInt()
        // Checked before allocating, so a bad prefix cannot request more bytes than remain.
        if (contentLength < 0 || contentLength > inputStream.available()) {
            throw ZoopEMVException("the attribute $name declares $contentLength bytes when ${inputStream.available()} bytes are available")
        }
        val content = ByteArray(contentLength)
        inputStream.read(content)
        invoke(content.decodeToString())
    }

    operator fun invoke(data: String) = run {
        value = data
        data
    }

    operator fun invoke() = value

    override fun toString(): String {
        return value
    }
}
