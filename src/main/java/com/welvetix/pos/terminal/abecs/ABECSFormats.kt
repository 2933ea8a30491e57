/*
 * Turns numbers, strings and byte arrays into fixed-length ABECS byte fields: space-padded text,
 * zero-padded decimal, zero-padded upper-case hex, or raw binary in little- or big-endian order.
 * Text and number forms build a padded string and encode it, while binary forms go through a
 * private byte splitter. Most unsigned and narrower overloads only convert and delegate.
 */
package com.welvetix.pos.terminal.abecs

private fun Byte.intoByteArray(size: Int): ByteArray = toLong().intoByteArray(size, 1)

private fun Short.intoByteArray(size: Int): ByteArray = toLong().intoByteArray(size, 2)

private fun Int.intoByteArray(size: Int): ByteArray = toLong().intoByteArray(size, 4)

private fun Long.intoByteArray(size: Int): ByteArray = intoByteArray(size, 8)

/**
 * Writes the value little-endian. Byte i holds bits 8i to 8i+7 when i is below firstN, and every
 * other byte is zero. Limiting to firstN stops sign extension at the source width, e.g. Byte -1 at
 * size 3 gives [FF,00,00], and Short 0x1234 at size 1 gives [34].
 */
private fun Long.intoByteArray(size: Int, firstN: Int): ByteArray =
    ByteArray(size) { index ->
        if (index < firstN) {
            (this shr (8 * index) and 0xff).toByte()
        } else {
            0x00
        }
    }

/**
 * Keeps the rightmost length characters, so too-long input loses its front, e.g. "12345" at 3
 * becomes "345".
 */
private fun String.toABECSLeftPaddedString(length: Short, padChar: Char): ByteArray =
    padStart(
        length.toInt(),
        padChar
    ).takeLast(length.toInt()).encodeToByteArray()


/**
 * Keeps the leftmost length characters, e.g. "hello" at 3 becomes "hel".
 */
private fun String.toABECSRightPaddedString(length: Short, padChar: Char): ByteArray =
    padEnd(
        length.toInt(),
        padChar
    ).take(length.toInt()).encodeToByteArray()

private fun String.toABECSPaddedNumber(length: Short): ByteArray =
    toABECSLeftPaddedString(length, '0')

fun String.toABECSText(length: Short): ByteArray = toABECSRightPaddedString(length, ' ')

fun Byte.toABECSNumber(length: Short): ByteArray = toLong().toABECSNumber(length)
fun Short.toABECSNumber(length: Short): ByteArray = toLong().toABECSNumber(length)
fun Int.toABECSNumber(length: Short): ByteArray = toLong().toABECSNumber(length)
/**
 * Decimal digits are left-padded with '0', e.g. 42 at length 5 gives "00042".
 */
fun Long.toABECSNumber(length: Short): ByteArray = toString().toABECSPaddedNumber(length)

fun UByte.toABECSNumber(length: Short): ByteArray = toULong().toABECSNumber(length)
fun UShort.toABECSNumber(length: Short): ByteArray = toULong().toABECSNumber(length)
fun UInt.toABECSNumber(length: Short): ByteArray = toULong().toABECSNumber(length)
fun ULong.toABECSNumber(length: Short): ByteArray = toString().toABECSPaddedNumber(length)

fun Byte.toABECSHexNumber(length: Short): ByteArray = toLong().toABECSHexNumber(length)
fun Short.toABECSHexNumber(length: Short): ByteArray = toLong().toABECSHexNumber(length)
fun Int.toABECSHexNumber(length: Short): ByteArray = toLong().toABECSHexNumber(length)
/**
 * toHexString always yields 16 digits, so for lengths up to 16 only takeLast acts. For example,
 * 255 at length 4 gives "00FF", and a Byte -1, sign-extended to Long, gives "FFFF".
 */
fun Long.toABECSHexNumber(length: Short): ByteArray =
    toHexString(HexFormat.UpperCase).toABECSPaddedNumber(length)

fun UByte.toABECSHexNumber(length: Short): ByteArray = toULong().toABECSHexNumber(length)
fun UShort.toABECSHexNumber(length: Short): ByteArray = toULong().toABECSHexNumber(length)
fun UInt.toABECSHexNumber(length: Short): ByteArray = toULong().toABECSHexNumber(length)
fun ULong.toABECSHexNumber(length: Short): ByteArray =
    toLong().toHexString(HexFormat.UpperCase).toABECSPaddedNumber(length)

/**
 * Zero-filled to length, e.g. Int 0x01020304 at length 6 gives [04,03,02,01,00,00].
 */
fun Byte.toABECSBinary(length: Short): ByteArray = intoByteArray(length.toInt())
fun Short.toABECSBinary(length: Short): ByteArray = intoByteArray(length.toInt())
fun Int.toABECSBinary(length: Short): ByteArray = intoByteArray(length.toInt())
fun Long.toABECSBinary(length: Short): ByteArray = intoByteArray(length.toInt())

/**
 * The signed type of the same width keeps the bits, and firstN zero-fills the rest, e.g. UByte
 * 0xFF at length 2 gives [FF,00].
 */
fun UByte.toABECSBinary(length: Short): ByteArray = toByte().toABECSBinary(length)
fun UShort.toABECSBinary(length: Short): ByteArray = toShort().toABECSBinary(length)
fun UInt.toABECSBinary(length: Short): ByteArray = toInt().toABECSBinary(length)
fun ULong.toABECSBinary(length: Short): ByteArray = toLong().toABECSBinary(length)

fun String.toABECSBinary(length: Short): ByteArray =
    encodeToByteArray().toABECSBinary(length)

fun ByteArray.toABECSBinary(length: Short): ByteArray = copyOf(length.toInt())

fun UByteArray.toABECSBinary(length: Short): ByteArray =
    ByteArray(size) { index -> this[index].toByte() }.toABECSBinary(length)

/**
 * Reversing the little-endian form puts the padding in front, e.g. Short 0x1234 at length 4 gives
 * [00,00,12,34].
 */
fun Byte.toABECSBigEndianBinary(length: Short): ByteArray =
    intoByteArray(length.toInt()).also { it.reverse() }

fun Short.toABECSBigEndianBinary(length: Short): ByteArray =
    intoByteArray(length.toInt()).also { it.reverse() }

fun Int.toABECSBigEndianBinary(length: Short): ByteArray =
    intoByteArray(length.toInt()).also { it.reverse() }

fun Long.toABECSBigEndianBinary(length: Short): ByteArray =
    intoByteArray(length.toInt()).also { it.reverse() }

fun UByte.toABECSBigEndianBinary(length: Short): ByteArray =
    toByte().toABECSBigEndianBinary(length)

fun UShort.toABECSBigEndianBinary(length: Short): ByteArray =
    toShort().toABECSBigEndianBinary(length)

fun UInt.toABECSBigEndianBinary(length: Short): ByteArray =
    toInt().toABECSBigEndianBinary(length)

fun ULong.toABECSBigEndianBinary(length: Short): ByteArray =
    toLong().toABECSBigEndianBinary(length)

fun String.toABECSBigEndianBinary(length: Short): ByteArray =
    encodeToByteArray().toABECSBigEndianBinary(length)

/**
 * Pads or truncates at the end, then reverses the whole array, input order included: [01,02,03] at
 * length 4 gives [00,03,02,01].
 */
fun ByteArray.toABECSBigEndianBinary(length: Short): ByteArray =
    copyOf(length.toInt()).also { it.reverse() }

fun UByteArray.toABECSBigEndianBinary(length: Short): ByteArray =
    ByteArray(size) { index -> this[index].toByte() }.toABECSBigEndianBinary(length)
