/*
 * Base for one field of a command, either fixed width or free length, that moves itself to and
 * from a byte stream. copyTo and copyFrom each run a before hook, the subclass's serialize or
 * deserialize, and then an after hook, so subclasses can check or clamp their value around the
 * transfer. The fluent setters store padding and a required flag and return the object cast to the
 * subclass type, which lets calls be chained. Two attributes count as equal when their names
 * match.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.utils.stream.InputStream
import com.welvetix.pos.utils.stream.OutputStream

abstract class CommandAttribute<Attribute>(val name: String, val width: Int) {
    private var required = false
    abstract val length: Int
    private var padCharacter: Char = '0'
    private var padDirection: PadDirection = PadDirection.Left

    fun copyTo(outputStream: OutputStream) {
        beforeCopyTo()
        serialize(outputStream)
        afterCopyTo()
    }

    fun copyFrom(inputStream: InputStream) {
        beforeCopyFrom()
        deserialize(inputStream)
        afterCopyFrom()
    }

    protected val isRequired get() = required

    protected open fun beforeCopyTo() = Unit
    protected open fun afterCopyTo() = Unit

    protected abstract fun serialize(outputStream: OutputStream)

    protected open fun beforeCopyFrom() = Unit
    protected open fun afterCopyFrom() = Unit

    protected abstract fun deserialize(inputStream: InputStream)

    /**
     * Pads to size and writes the result back into source; for example, width 4, Left and '0' turn
     * "12" into "0012", while a longer value is kept whole because padStart and padEnd never
     * shorten.
     */
    protected fun padValue(source: StringBuilder, size: Int = this.width) = when (padDirection) {
        PadDirection.Left -> source.padStart(size, padCharacter)
        PadDirection.Right -> source.padEnd(size, padCharacter)
    }.let {
        source.clear()
        source.append(it)
    }

    protected fun truncateValue(source: StringBuilder) {
        if (source.length > width) {
            // The coerceAtLeast keeps setLength from getting a negative length.
            source.setLength(width.coerceAtLeast(0))
        }
    }

    fun padCharacter(character: Char): Attribute = run {
        padCharacter = character
    }.let {
        @Suppress("UNCHECKED_CAST")
        this as Attribute
    }

    fun padDirection(direction: PadDirection): Attribute = run {
        padDirection = direction
    }.let {
        @Suppress("UNCHECKED_CAST")
        this as Attribute
    }

    fun pad(character: Char, direction: PadDirection = PadDirection.Left): Attribute =
        padCharacter(character).let { padDirection(direction) }

    fun required(): Attribute = run {
        required = true
    }.let {
        @Suppress("UNCHECKED_CAST")
        this as Attribute
    }

    override fun equals(other: Any?): Boolean {
        // Only the name is compared, so attributes of different kinds with the same name are equal
        // and hash alike.
        return name == (other as? CommandAttribute<*>)?.name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    enum class PadDirection {
        Left,
        Right
    }
}
