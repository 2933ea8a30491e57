package com.welvetix.pos.plugin.smartpos.manufacturer.google

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalSystem
import com.welvetix.pos.terminal.Terminal

/**
 * Each getter builds a new instance on every call. The Google classes hold no state, so keeping or
 * discarding them has no side effect.
 */
class GoogleTerminalManufacturer : TerminalManufacturer() {
    override val name: String = "GOOGLE"

    override fun getCardDetector(): CardDetector {
        return GoogleCardDetector()
    }

    override fun getPrinter(): Printer {
        return GooglePrinter()
    }

    override fun getTerminalSystem(): TerminalSystem {
        return GoogleSystem()
    }

    override fun getTerminal(): Terminal {
        return GoogleTerminal()
    }
}
