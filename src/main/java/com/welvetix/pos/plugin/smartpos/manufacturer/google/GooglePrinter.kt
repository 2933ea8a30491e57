/*
 * Printer that produces no output and always reports itself ready. Its status is fixed at SUCCESS
 * and its line width at 0. Init, cutPaper, print, printBitmap, the three title methods and
 * printStr return without doing anything.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.google

import android.graphics.Bitmap
import com.welvetix.pos.collection.ReceiptType
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.PrintLineStyle
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.Printer

class GooglePrinter : Printer() {
    override fun drawLine(stringBuilder: StringBuilder) {
        TODO("Not yet implemented")
    }

    /**
     * The status is computed on every read but never changes, so a caller that checks it before
     * printing always goes ahead.
     */
    override val status: Status get() {
        return Status.SUCCESS
    }

    override fun printLineBreak() {
        TODO("Not yet implemented")
    }

    override fun cutPaper(mode: Int) {

    }

    /**
     * Returns zero for every style, so a caller that pads or wraps text to this width gets no room
     * on a line.
     */
    override fun getLineMaxLength(lineStyle: PrintLineStyle): Int {
        return 0
    }

    override fun init() {

    }

    override fun print(printData: PrintData, receiptType: ReceiptType) {
    }

    override fun printBitmap(bitmap: Bitmap?) {

    }

    override fun printBoldLargeTitle(stringBuilder: StringBuilder) {
    }

    override fun printBoldSmallTitle(stringBuilder: StringBuilder) {
    }

    override fun printNormalTitle(stringBuilder: StringBuilder) {
    }

    override fun printStr(str: String?, charset: String?) {

    }

}
