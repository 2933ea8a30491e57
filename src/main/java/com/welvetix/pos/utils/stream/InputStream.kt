/*
 * Declares a byte-reading contract, mirroring java.io stream reads, that platform byte-array
 * streams implement.
 */
package com.welvetix.pos.utils.stream

import java.io.IOException

interface InputStream {
    fun read(): Int
    @Throws(IOException::class)
    fun read(byteArray: ByteArray): Int
    fun read(byteArray: ByteArray, off: Int, len: Int): Int
    fun available(): Int
    fun readBytes(): ByteArray
}
