/*
 * Lists the sources an error can come from; each PinPadError names one.
 */
package com.welvetix.pos.terminal

enum class PinPadErrorCategory {
    Basic,
    Communication,
    PinPadReport,
    SAM,
    ChipWithContact,
    ChipWithoutContact,
}
