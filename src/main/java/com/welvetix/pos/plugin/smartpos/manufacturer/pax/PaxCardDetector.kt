/*
 * Detects a chip card or a magnetic stripe swipe on a PAX device through the NeptuneLite DAL.
 * detect opens and resets the stripe reader, checks chip and stripe once, then closes both
 * readers.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax

import com.pax.dal.IIcc
import com.pax.dal.IMag
import com.pax.neptunelite.api.NeptuneLiteUser
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.CardDetector
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService

class PaxCardDetector(platformService: PlatformService, private val logService: LogService) :
    CardDetector() {
    private lateinit var iIcc: IIcc
    private lateinit var iMag: IMag

    /**
     * The readers are assigned only inside this block. If the block does not run, any later call
     * throws, because the lateinit fields stay unset.
     */
    init {
        platformService.runOnAndroid {
            NeptuneLiteUser.getInstance().getDal(it).run {
                this@PaxCardDetector.iIcc = icc
                this@PaxCardDetector.iMag = mag
            }
            Unit
        }
    }

    override fun abortDetection() {
        iIcc.close(0)
        iMag.close()
    }

    private fun setUpMagDetection() {
        iMag.open()
        iMag.reset()
    }

    override fun detect(): Boolean {
        setUpMagDetection()

        // The also step closes both readers after the check, whatever the result.
        return detectCard().also { abortDetection() }
    }

    private fun detectCard(): Boolean {
        // When the chip reader reports a card, the swipe check is skipped.
        return iIcc.detect(0) || iMag.isSwiped()
    }
}
