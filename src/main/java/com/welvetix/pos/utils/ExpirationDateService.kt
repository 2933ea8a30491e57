package com.welvetix.pos.utils

import com.welvetix.pos.extension.substringOrNull

internal class ExpirationDateService {

    /**
     * Check if goOnChip and getCard expdate information are equal
     */
    fun checkExpirationDate(getCardOutput: String, goOnChipOutput: String): Boolean {

        // getCard expdate
        val expDateGetCard = getCardOutput.substringOrNull(301, 305)?.also { date ->
            if (!date.isValidExpiration()) return true
        } ?: return true

        // Try to get from track2EquivalentData
        var expDate = getExpirationDateFromTrack2EquivalentData(getCardOutput)

        // Track 2 data wins; tag 5F24 is read only when track 2 yields no valid YYMM.
        if (expDate == null) {
            // Fallback: get from goc 5F24
            expDate = getExpirationDateFromGoc(goOnChipOutput)?.take(4)?.takeIf { it.isValidExpiration() }
        }

        // An unreadable date on either side counts as a match, so only two valid, differing dates
        // return false.
        if (expDate == null) return true

        return expDateGetCard == expDate
    }

    // Check format is exactly YYMM validating the month is in range 01..12
    private fun String.isValidExpiration(): Boolean = matches(Regex("""^\d{2}(0[1-9]|1[0-2])$"""))

    // Split track2EquivalentData and get the YYMM information from the 2nd Part
    private fun getExpirationDateFromTrack2EquivalentData(track2: String): String? {
        // The whole getCard output is split, so zero or several '=' give null.
        val parts = track2.split("=")
        return if (parts.size == 2) parts[1].substringOrNull(0, 4)?.takeIf { it.isValidExpiration() }
        else null
    }

    // Get the value of tag 5F24 from goc, using the length that follows the tag.
    // Example: GoC is: "...5F24031401015F254..." -> the result is 140101
    private fun getExpirationDateFromGoc(goc: String): String? {
        val tagDateRegex = Regex("5F24(..)")
        val match = tagDateRegex.find(goc) ?: return null

        val size = match.groupValues[1].toIntOrNull() ?: return null
        val start = match.range.last + 1
        // Length counts bytes of two hex characters each: length 03 takes six characters.
        val end = start + (size * 2)

        return goc.substringOrNull(start, end)
    }
}
