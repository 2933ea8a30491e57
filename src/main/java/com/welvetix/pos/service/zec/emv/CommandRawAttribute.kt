/*
 * Holds bytes that can only be written: serialize writes them as they are, with no width and no
 * prefix, and deserialize always throws, so copyFrom fails on this attribute.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Attribute allowed type: [ByteArray]
 */
class CommandRawAttribute(name: String) :
    CommandAttribute<CommandRawAttribute>(name, 0) {

    private var data = ByteArray(0)

    override val length: Int
        get() = data.size

    override fun serialize(outputStream: OutputStream) {
        outputStream.write(data)
    }

    override fun deserialize(inputStream: InputStream) {
        throw ZoopException("raw attribute unable to deserialize data")
    }

    operator fun invoke(data: ByteArray) = run {
        // Keeps the caller's array itself, so later changes to that array change what is written.
        this.data = data
        data
    }

    operator fun invoke() = data

    override fun toString(): String {
        // Decodes the bytes as UTF-8.
        return data.decodeToString()
    }
}
