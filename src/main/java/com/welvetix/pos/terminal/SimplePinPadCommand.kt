package com.welvetix.pos.terminal

import kotlin.text.Charsets

/**
 * An implementation of [PinPadCommand] that sends its content as a string (`ISO-8859-1` charset).
 */
abstract class SimplePinPadCommand(val input: String) : PinPadCommand {

    /**
     * Characters above U+00FF cannot be encoded and are replaced rather than throwing.
     */
    override fun toByteArray() = this.input.toByteArray(Charsets.ISO_8859_1)

    override fun toString() = this.input

}
