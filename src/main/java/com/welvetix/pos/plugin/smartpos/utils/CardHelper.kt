/*
 * Parses the fixed-layout card data string from the terminal into a PAN and an expiration date,
 * and maps a PAN prefix to a CardBrand. Both public extractors first slice up to three
 * length-prefixed track strings at fixed offsets. Each then reads its own fixed-offset field and
 * falls back to splitting the tracks on separator characters when that field is empty or all
 * zeroes. Any failure is logged and becomes null rather than an exception.
 */
package com.welvetix.pos.plugin.smartpos.utils

import android.util.Log
import com.welvetix.pos.service.report.DateParameters
import com.welvetix.pos.type.CardBrand

private const val panRegexString = "[A-Za-z\u02c6=]"

/**
 * Extracts the card PAN from the card data returned by the terminal.
 */
fun getPanNumber(data: String): String? {
    // getTrackData returns null only when it throws; single tracks inside the triple may still be
    // null.
    val (track1, track2, track3) = data.getTrackData()
        ?: run {
            Log.w("SmartPOS", "Could not extract the card tracks' data to get the card PAN.")
            return null
        }

    return try {
        // Two-digit length at offsets 233–234: "16" makes pan the sixteen characters 235–250.
        // Non-digits or a short string throw and end up in the catch below.
        val panByteCountString = data.substring(233, 235)
        val pan = data.substring(235, 235 + panByteCountString.toInt())

        pan.getPanFromTracks(track1, track2, track3).also { panNumber ->
            if (panNumber == null) Log.w("SmartPOS", "Could not extract the card PAN from the card tracks.")
        }
    } catch (e: Exception) {
        Log.e("SmartPOS", "Failed to extract the card PAN from the card tracks. Reason: " + e.message)
        null
    }
}

/**
 * Extracts the card expiration date from the card data returned by the terminal.
 */
fun getExpirationDate(data: String): DateParameters? {
    val (track1, track2) = data.getTrackData()?.let { it.first to it.second }
        ?: run {
            Log.w("SmartPOS", "Could not extract the card tracks' data to get the card's expiration date.")
            return null
        }

    return try {
        // Six characters at 301–306 are used directly unless empty or all zeroes. In that case the
        // tracks give four characters instead. Non-digit text makes the zero check throw, which
        // the catch handles.
        val date = data.substring(301, 307).getDateFromTracks(track1, track2) ?: run {
            Log.w("SmartPOS", "Could not extract the card's expiration date from the card tracks.")
            return null
        }

        // Layout is YYMM[DD]: "270315" gives year 27, month 3, day 15. A four-character track date
        // such as "2703" gets day 0.
        val day = if (date.length > 4) date.substring(4, 6).toInt() else 0
        val month = date.substring(2, 4).toInt()
        val year = date.substring(0, 2).toInt()

        DateParameters(day, month, year)
    } catch (e: Exception) {
        Log.e("SmartPOS", "Failed to extract the card's expiration date from the card tracks. Reason: " + e.message)
        null
    }
}

/**
 * Out-of-range slices give null instead of throwing, so a short data string just leaves tracks
 * missing.
 */
private fun String.substringOrNull(startIndex: Int, endIndex: Int) = try {
    substring(startIndex, endIndex)
} catch (e: Throwable) {
    null
}

// Each track sits at a fixed offset in the card data, preceded by its length.
private fun String.getTrackData(): Triple<String?, String?, String?>? =
    try {
        // Tracks 1 and 2 have two-digit lengths and track 3 has a three-digit one. For example,
        // "37" at 9–10 makes track1 the characters 11–47.
        val track1ByteCount = substringOrNull(9, 11)?.toIntOrNull()
        val track2ByteCount = substringOrNull(87, 89)?.toIntOrNull()
        val track3ByteCount = substringOrNull(126, 129)?.toIntOrNull()

        val track1 = track1ByteCount?.let { byteCount -> substringOrNull(11, byteCount + 11) }
        val track2 = track2ByteCount?.let { byteCount -> substringOrNull(89, byteCount + 89) }
        val track3 = track3ByteCount?.let { byteCount -> substringOrNull(129, byteCount + 129) }

        Triple(track1, track2, track3)
    } catch (e: Exception) {
        Log.e("SmartPOS", "Failed to extract the card tracks' data. Reason: " + e.message)
        null
    }

private fun String.getPanFromTracks(track1: String?, track2: String?, track3: String?) =
    ifEmpty {
        listOf(track1, track2, track3)
            .asSequence()
            .filterNot { it.isNullOrEmpty() }
            .map { track -> track?.getPanFromTrack() }
            .firstOrNull { !it.isNullOrEmpty() }
    }

/**
 * Text before the first separator: "1234=5678" gives "1234".
 */
private fun String.getPanFromTrack() = split(panRegexString.toRegex()).firstOrNull()

private fun String.getDateFromTracks(track1: String?, track2: String?) =
    if (isEmptyOrZeroes()) track2?.getDateFromTrack2() ?: track1?.getDateFromTrack1()
    else this

/**
 * Uses the tenth piece after splitting. With fewer than ten pieces, or an all-zero result, it
 * yields null.
 */
private fun String.getDateFromTrack1() =
    takeIf { isNotEmpty() }
        ?.split(panRegexString.toRegex())
        ?.takeIf { it.size > 9 }
        ?.let { array -> array[9].take(4) }
        ?.takeIf { !it.isEmptyOrZeroes() }

/**
 * First four characters after the first separator, or null when they are all zeroes.
 */
private fun String.getDateFromTrack2() =
    takeIf { isNotEmpty() }
        ?.split(panRegexString.toRegex())
        ?.takeIf { it.size > 1 }
        ?.let { array -> array[1].take(4) }
        ?.takeIf { !it.isEmptyOrZeroes() }

private fun String.isEmptyOrZeroes(): Boolean {
    if (isEmpty()) {
        return true
    }
    // toLong throws on non-digits; callers rely on the try in getExpirationDate.
    return toLong() == 0L
}

/**
 * Order of checks decides overlaps: "506699" matches ELO before the broader "50" AURA rule, "4011"
 * is ELO while other 4-prefixes are VISA, and "60" returns HIPERCARD before the 636 ELO prefixes
 * are tested.
 */
fun getCardBrand(pan: String): CardBrand {
    val bin = pan.take(6)

    return if (bin.startsWith("3")) when {
        bin.startsWith("34") || bin.startsWith("37") -> CardBrand.AMERICAN_EXPRESS
        bin.startsWith("301") || bin.startsWith("305") || bin.startsWith("36") -> CardBrand.DINERS_CLUB
        bin.startsWith("38") -> CardBrand.HIPERCARD
        else -> CardBrand.UNKNOWN
    } else if (bin.startsWith("4")) when {
        bin.startsWith("4011") || bin.startsWith("4576") || bin.startsWith("438935") || bin.startsWith("451416") -> CardBrand.ELO
        else -> CardBrand.VISA
    } else if (bin.startsWith("5")) when {
        bin.startsWith("5067") || bin.startsWith("506699") || bin.startsWith("504175") || bin.startsWith("5094") -> CardBrand.ELO
        bin.startsWith("50") -> CardBrand.AURA
        else -> CardBrand.MASTERCARD
    } else if (bin.startsWith("6")) when {
        bin.startsWith("60") -> CardBrand.HIPERCARD
        bin.startsWith("636368") || bin.startsWith("636297") -> CardBrand.ELO
        else -> CardBrand.UNKNOWN
    } else CardBrand.UNKNOWN
}
