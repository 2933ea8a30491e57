package com.welvetix.pos.plugin.smartpos.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/**
 * The divider image printed between receipt sections, kept as a Base64 PNG: a plain black line
 * 384 dots wide and 2 dots high.
 */
object ImageBase64 {

    private const val DIVIDER_PNG =
        "iVBORw0KGgoAAAANSUhEUgAAAYAAAAACCAAAAAB0o1QEAAAAD0lEQVR42mNgGAWjYCQDAAMCAAE+kdOQAAAAAElFTkSuQmCC"

    fun getImageBase64(): Bitmap? {
        val bytes = Base64.decode(DIVIDER_PNG, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
