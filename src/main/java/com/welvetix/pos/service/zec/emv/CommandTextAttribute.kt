/*
 * Fixed-width text field: serialize writes the value through padValue at width, and deserialize
 * reads exactly width bytes and stores them raw. An optional regex set through pattern() is
 * checked in the beforeCopyTo and afterCopyFrom overrides. A mismatching value therefore throws
 * ZoopException on both the write and the read path.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

public open class CommandTextAttribute(name: String, width: Int) : CommandAttribute<CommandTextAttribute>(name, width) {
  private var value = ""
  private var pattern: Regex? = null

  override val length: Int
    get() = width

  override fun beforeCopyTo() {
    super.beforeCopyTo()
    valid()
  }

  override fun afterCopyFrom() {
    super.afterCopyFrom()
    valid()
  }

  private fun valid() {
    validPattern()
  }

  private fun validPattern() {
    // Copied into a local so the mutable property can be smart-cast to non-null.
    val pattern = pattern

    // Regex.matches needs the whole value to match, including any padding that came in from
    // deserialize.
    if (pattern != null && !pattern.matches(value)) {
      throw ZoopException("emv attribute \"${name}\" with value \"$value\" doesn't match the pattern \"$pattern\"")
    }
  }

  override fun serialize(outputStream: OutputStream) {
    val buffer = StringBuilder()

    padValue(buffer.append(value), width)
    val payload = buffer.toString()

    outputStream.write(payload.encodeToByteArray())
  }

  override fun deserialize(inputStream: InputStream) {
    // Always reads width bytes, whatever the current value's length.
    val buffer = ByteArray(width)
    inputStream.read(buffer)


    this(buffer.decodeToString())
  }

  /**
   * Returns this so the pattern can be chained onto the text(...) declaration.
   */
  public fun pattern(regex: Regex): CommandTextAttribute = this.also { pattern = regex }

  public operator fun invoke(text: String): String {
    value = text
    return value
  }

  public operator fun invoke(): String {
    return value
  }

  override fun toString(): String {
    return value
  }
}
