/*
 * Holds free text with no width and no length prefix. It writes the text as US-ASCII bytes and
 * reads whatever readBytes returns, decoded as UTF-8.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Attribute allowed type: [String]
 */
class CommandGorgeAttribute(name: String) : CommandAttribute<CommandGorgeAttribute>(name, 0) {

    private var value: String = ""

    /**
     * Counts characters, which matches the bytes written only for ASCII text.
     */
    override val length: Int
        get() = value.length

    override fun serialize(outputStream: OutputStream) {
        outputStream.write(value.toByteArray(Charsets.US_ASCII))
    }

    override fun deserialize(inputStream: InputStream) {
        val buff = inputStream.readBytes()
        invoke(buff.decodeToString())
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
