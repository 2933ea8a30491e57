/*
 * Declares a byte-writing contract mirroring java.io output stream writes.
 */
package com.welvetix.pos.utils.stream

interface OutputStream {
    fun write(value: Int)
    fun write(b: ByteArray)
    fun write(b: ByteArray, off: Int, len: Int)
}
