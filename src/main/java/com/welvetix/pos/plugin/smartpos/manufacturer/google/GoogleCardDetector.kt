/*
 * Card detector that never reports a card: detect returns false and aborting does nothing.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.google

import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector

class GoogleCardDetector : CardDetector() {
    override fun abortDetection() {

    }

    override fun detect(): Boolean {
        return false
    }
}
