/*
 * Holds a variable-length text value framed by a prefix of lengthSize characters that counts
 * segments of `multiplier` characters, not single characters. serialize formats the prefix with
 * padValue, then writes the payload; deserialize reads the prefix and multiplies it out to a byte
 * count. It then checks that count and reads exactly that many bytes into the value.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

/**
 * Passes width 0 to the base because length is derived here from lengthSize plus the current
 * value.
 */
public class CommandSegmentAttribute(name: String, private val lengthSize: Int, private val multiplier: Int) : CommandAttribute<CommandSegmentAttribute>(name, 0) {
  private var value = ""

  override val length: Int
    get() = lengthSize + value.length

  override fun serialize(outputStream: OutputStream) {
    val buffer = StringBuilder()

    // The length prefix holds the number of segments, each `multiplier` characters long
    padValue(buffer.append(value.length / multiplier), lengthSize)
    val length = buffer.toString()
    buffer.clear()

    padValue(buffer.append(value), value.length)
    val payload = buffer.toString()
    buffer.clear()

    outputStream.write(length.encodeToByteArray())
    outputStream.write(payload.encodeToByteArray())
  }

  override fun deserialize(inputStream: InputStream) {
    val lengthBuffer = ByteArray(lengthSize)
    inputStream.read(lengthBuffer)

    // A prefix that is not a decimal integer makes toInt throw NumberFormatException before any
    // check below.
    val segmentCount = lengthBuffer.decodeToString().toInt()
    // Multiplying as Long keeps a large count from wrapping before the range check.
    val payloadLength = segmentCount.toLong() * multiplier

    if (segmentCount < 0 || payloadLength < 0 || payloadLength > Int.MAX_VALUE) {
      throw ZoopEMVException("emv attribute \"${name}\" has an invalid segment count $segmentCount")
    }

    val payloadBuffer = ByteArray(payloadLength.toInt())

    inputStream.read(payloadBuffer)

    // The bytes are decoded as UTF-8 and stored through the invoke setter.
    this(payloadBuffer.decodeToString())
  }

  operator fun invoke(data: String): String {
    value = data
    return value
  }

  operator fun invoke(): String {
    return value
  }

  override fun toString(): String {
    return value
  }
}
