/*
 * Text sizes passed to Printer.getLineMaxLength, which gives each style its own line width.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

enum class PrintLineStyle {
    NORMAL, SMALL, LARGE
}
