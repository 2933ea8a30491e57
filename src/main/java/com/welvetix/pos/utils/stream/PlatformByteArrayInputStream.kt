/*
 * Adapts a java.io ByteArrayInputStream to the InputStream contract by delegating every call, so
 * reads consume the given array in order.
 */
package com.welvetix.pos.utils.stream

import java.io.ByteArrayInputStream
import java.io.IOException

internal class PlatformByteArrayInputStream(byteArray: ByteArray) : InputStream {

    private val internalInputStream = ByteArrayInputStream(byteArray)

    override fun read(): Int = internalInputStream.read()

    @Throws(IOException::class)
    override fun read(byteArray: ByteArray): Int = internalInputStream.read(byteArray)

    override fun read(byteArray: ByteArray, off: Int, len: Int): Int =
        internalInputStream.read(byteArray, off, len)

    override fun available(): Int = internalInputStream.available()

    /**
     * Kotlin's readBytes returns only the bytes not yet read.
     */
    override fun readBytes(): ByteArray = internalInputStream.readBytes()
}
