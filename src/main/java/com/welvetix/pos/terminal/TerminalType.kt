/*
 * Lists the terminal kinds and fixes each to one family. The Mobile kind belongs to POS, while
 * Android and iOS make up the Mobile family.
 */
package com.welvetix.pos.terminal

enum class TerminalType(internal val family: TerminalFamily) {
    Unknown(family = TerminalFamily.None),
    PinPad(family = TerminalFamily.POS),
    Smart(family = TerminalFamily.POS),
    Mobile(family = TerminalFamily.POS),

    Android(family = TerminalFamily.Mobile),
    iOS(family = TerminalFamily.Mobile)
}
