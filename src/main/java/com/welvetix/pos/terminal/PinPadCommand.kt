/*
 * Contract for commands that serialize themselves to bytes for the pin pad.
 */
package com.welvetix.pos.terminal

interface PinPadCommand {
    fun toByteArray(): ByteArray
}
