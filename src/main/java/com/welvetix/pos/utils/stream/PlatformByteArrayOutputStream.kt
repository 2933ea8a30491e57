/*
 * Collects written bytes in a growing buffer behind the OutputStream contract; toByteArray then
 * returns them.
 */
package com.welvetix.pos.utils.stream

import java.io.ByteArrayOutputStream

internal class PlatformByteArrayOutputStream : OutputStream {
    private val internalByteArrayOutputStream: ByteArrayOutputStream

    constructor() {
        internalByteArrayOutputStream = ByteArrayOutputStream()
    }

    /**
     * size sets only the initial capacity; negative values throw.
     */
    constructor(size: Int) {
        internalByteArrayOutputStream = ByteArrayOutputStream(size)
    }

    /**
     * Returns a copy of all bytes written so far.
     */
    fun toByteArray(): ByteArray = internalByteArrayOutputStream.toByteArray()

    override fun write(value: Int) = internalByteArrayOutputStream.write(value)

    override fun write(b: ByteArray) = internalByteArrayOutputStream.write(b)

    override fun write(b: ByteArray, off: Int, len: Int) =
        internalByteArrayOutputStream.write(b, off, len)
}
