/*
 * Shared base for printed reports. Subclasses build text in a StringBuilder and send it to the
 * Printer, using these helpers to fit each line to the printer's width for a given line style.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.design

import com.welvetix.pos.plugin.smartpos.extension.alignCenter
import com.welvetix.pos.plugin.smartpos.extension.alignLeftAndRight
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

abstract class BaseDrawReports<T>(
    private val printer: Printer
) {

    protected fun alignTextLeftAndRight(
        text: String,
        lineStyle: PrintLineStyle,
        drawLine: String? = null
    ): StringBuilder {
        return StringBuilder(text).alignLeftAndRight(
            minLength = printer.getLineMaxLength(lineStyle),
            character = "@",
            draw = drawLine
        )
    }

    protected fun alignTextCenter(
        text: String,
        lineStyle: PrintLineStyle
    ): StringBuilder {
        return StringBuilder(text).alignCenter(
            minLength = printer.getLineMaxLength(lineStyle)
        )
    }

    /**
     * In DesignConsolidateReport this runs the header, content and footer steps in that order.
     */
    abstract fun draw()

    abstract fun StringBuilder.drawHeader(data: T)

    abstract fun StringBuilder.drawContent(data: T)

    abstract fun StringBuilder.drawFooter(data: T)

}
