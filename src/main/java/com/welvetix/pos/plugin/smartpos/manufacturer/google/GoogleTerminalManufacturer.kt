/*
 * Registers the GOOGLE manufacturer and supplies its card detector, printer, system and terminal.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.google

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem
import com.welvetix.pos.terminal.Terminal

class GoogleTerminalManufacturer : TerminalManufacturer() {
    override val name: String = "GOOGLE"

    /**
     * Each of these getters builds a new instance on every read, so a caller that needs one object
     * throughout must keep the returned value rather than read the property again.
     */
    override val cardDetector: CardDetector
        get() = GoogleCardDetector()

    override val printer: Printer
        get() = GooglePrinter()

    override val terminalSystem: TerminalSystem
        get() = GoogleSystem()

    override val terminal: Terminal
        get() = GoogleTerminal()
}
