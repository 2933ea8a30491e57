/*
 * Abstract contract for detecting a card, with a way to cancel detection.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.terminal

abstract class CardDetector {
    abstract fun abortDetection()

    abstract fun detect(): Boolean
}
