/*
 * Base for commands built from attributes that subclasses register through the typed helpers.
 * copyTo writes an optional header of 3-character name, lengthWidth-digit length and version byte,
 * then every attribute in registration order. copyFrom reads the same fields in the same order, so
 * the two paths and all attribute widths must stay in step. Each header part is switched by its
 * copy*Enabled flag, and version is on by default only when version is above 0.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.exception.ZoopEMVException
import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream
import com.welvetix.pos.utils.stream.PlatformByteArrayOutputStream

public abstract class EMVCommand(val name: String, val version: Int = 0, val lengthWidth: Int = 3) {
  private val nameAttribute = CommandTextAttribute("command", 3)
  private val lengthAttribute = CommandNumberAttribute("length", lengthWidth).min(0)
  private val versionAttribute = CommandBinaryAttribute("version", 1)

  /**
   * mutableSetOf keeps insertion order, which is the wire order; adding the same attribute twice
   * has no effect.
   */
  private val attributes = mutableSetOf<CommandAttribute<*>>()

  /**
   * When true, the written length also counts the version field's width.
   */
  protected var sumCommandVersionLengthEnabled = false

  protected var copyCommandNameEnabled = true
  protected var copyCommandLengthEnabled = true
  protected var copyCommandVersionEnabled = version > 0

  public val commandName: String
    get() = nameAttribute()

  /**
   * Sum of attribute lengths only; the header fields are not included.
   */
  public val commandLength: Int
    get() {
      return attributes.fold(0) { acc, next -> acc + next.length }
    }

  public val commandVersion: Int
    get() = version

  public val properties: Iterable<String>
    get() = attributes.map { it.name }

  /**
   * Serializes the attributes alone, without name, length or version header.
   */
  public val payload: String
    get() {
      val buffer = PlatformByteArrayOutputStream()

      attributes.forEach { it.copyTo(buffer) }

      return buffer.toByteArray().decodeToString()
    }

  protected fun text(name: String, width: Int): CommandTextAttribute {
    return CommandTextAttribute(name, width).also { addAttribute(it) }
  }

  protected fun number(name: String, width: Int): CommandNumberAttribute {
    return CommandNumberAttribute(name, width).also { addAttribute(it) }
  }

  protected fun flag(name: String): CommandNumberAttribute {
    // number() already registers the attribute, so the second add leaves the set unchanged.
    return number(name = name, width = 1).min(0).max(1).also { addAttribute(it) }
  }

  protected fun binary(name: String, width: Int): CommandBinaryAttribute {
    return CommandBinaryAttribute(name, width).also { addAttribute(it) }
  }

  protected fun dynamic(name: String, lengthSize: Int): CommandDynamicAttribute {
    return CommandDynamicAttribute(name, lengthSize).also { addAttribute(it) }
  }

  protected fun gorge(name: String): CommandGorgeAttribute {
    return CommandGorgeAttribute(name).also { addAttribute(it) }
  }

  protected fun raw(name: String): CommandRawAttribute {
    return CommandRawAttribute(name).also { addAttribute(it) }
  }

  protected fun segment(name: String, lengthSize: Int, multiplier: Int): CommandSegmentAttribute {
    return CommandSegmentAttribute(name, lengthSize, multiplier).also { addAttribute(it) }
  }

  public fun copyTo(outputStream: OutputStream) {
    copyCommandNameTo(outputStream)
    copyCommandLengthTo(outputStream)
    copyCommandVersionTo(outputStream)

    attributes.forEach { it.copyTo(outputStream) }
  }

  private fun copyCommandNameTo(outputStream: OutputStream) {
    if (!copyCommandNameEnabled) return

    // The name attribute is filled from the constructor name just before writing, so commandName
    // is empty until a copyTo, toString or copyFrom has run.
    nameAttribute(name)

    nameAttribute.copyTo(outputStream)
  }

  private fun copyCommandLengthTo(outputStream: OutputStream) {
    if (!copyCommandLengthEnabled) return

    if (sumCommandVersionLengthEnabled) {
      // For example, attributes totalling 20 with the 1-byte version give a length of 21.
      lengthAttribute(commandLength + versionAttribute.width)
    } else {
      lengthAttribute(commandLength)
    }

    lengthAttribute.copyTo(outputStream)
  }

  private fun copyCommandVersionTo(outputStream: OutputStream) {
    if (!copyCommandVersionEnabled) return

    // An Int holds only 4 bytes, so a wider field could not be filled from version.
    if (versionAttribute.width > 4) {
      throw ZoopEMVException("attribute version cannot be more than 4 bytes")
    }

    // Each byte is the version masked with a shifted 0xFF
    val byteArray = ByteArray(versionAttribute.width) { index ->
      (version and 255.shl(versionAttribute.width - 1).shr(index)).toByte()
    }

    // With the width of 1 declared above, the array holds version and 255, so version 3 yields
    // byte 3.
    versionAttribute(byteArray)

    versionAttribute.copyTo(outputStream)
  }

  /**
   * Reads must mirror copyTo exactly; the flags and attribute set must match the sender's layout.
   */
  public fun copyFrom(inputStream: InputStream) {
    copyCommandNameFrom(inputStream)
    copyCommandLengthFrom(inputStream)
    copyCommandVersionFrom(inputStream)

    attributes.forEach { it.copyFrom(inputStream) }
  }

  private fun copyCommandNameFrom(inputStream: InputStream) {
    if (!copyCommandNameEnabled) return

    nameAttribute.copyFrom(inputStream)
  }

  private fun copyCommandLengthFrom(inputStream: InputStream) {
    if (!copyCommandLengthEnabled) return

    // The length read here is stored only; the attribute reads below do not consult it.
    lengthAttribute.copyFrom(inputStream)
  }

  private fun copyCommandVersionFrom(inputStream: InputStream) {
    if (!copyCommandVersionEnabled) return

    versionAttribute.copyFrom(inputStream)
  }

  /**
   * Changing the set after construction changes the serialized layout and commandLength.
   */
  public fun addAttribute(attribute: CommandAttribute<*>) {
    attributes.add(attribute)
  }

  public fun removeAttribute(attribute: CommandAttribute<*>) {
    attributes.remove(attribute)
  }

  override fun toString(): String {
    // Writes the full frame, header included, and as a side effect sets the name and length
    // attributes.
    val buffer = PlatformByteArrayOutputStream(commandLength)
    copyTo(buffer)
    return buffer.toByteArray().decodeToString()
  }
}
