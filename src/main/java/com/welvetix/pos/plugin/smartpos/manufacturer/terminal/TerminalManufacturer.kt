package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

import com.welvetix.pos.terminal.Terminal

/**
 * Bundles one manufacturer's terminal, system settings, printer and card detector.
 */
abstract class TerminalManufacturer {

    abstract val name: String

    abstract val terminal: Terminal

    abstract val terminalSystem: TerminalSystem

    abstract val printer: Printer

    abstract val cardDetector: CardDetector

    /**
     * Held here, so the weak reference that the public device route hands out stays valid.
     */
    internal val publicDevice: PublicDevice by lazy { PublicDevice(this) }
}
