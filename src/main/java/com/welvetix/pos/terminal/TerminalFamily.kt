/*
 * Groups terminal types into no family, POS devices or mobile devices.
 */
package com.welvetix.pos.terminal

enum class TerminalFamily {
    None,
    POS,
    Mobile
}
