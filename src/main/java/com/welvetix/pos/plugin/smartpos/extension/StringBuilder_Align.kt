/*
 * Rewrites a builder in place to pad or trim text to a fixed line width, and returns the same
 * builder for chaining.
 */
package com.welvetix.pos.plugin.smartpos.extension

fun StringBuilder.alignCenter(minLength: Int): StringBuilder {
    if(isEmpty() || minLength <= 0) return this
    val diff = minLength - this.length
    if(diff == 0) return this
    // An odd shortfall loses one space: "abc" at width 6 gives diff 3 and one space on each side,
    // for width 5. Overflow trims -diff/2 characters from each end, so "abcdefg" at width 5
    // becomes "bcdef".
    val center = if(diff > 0) {
        val leftSpaces = " ".repeat(diff / 2)
        val rightSpaces = " ".repeat(diff / 2)
        leftSpaces + this + rightSpaces
    }else {
        toString()
            .substring(-diff / 2, length - (-diff / 2))
    }
    clear()
    append(center)
    append('\n')
    return this
}

fun StringBuilder.alignLeftAndRight(
    minLength: Int,
    character: String,
    draw: String? = null
): StringBuilder {
    // Only the first and last pieces of the split are kept. If they do not fit the width, they are
    // put on separate lines.
    if(isEmpty() || minLength <= 0 || ! contains(character)) return this
    val sides = split(character)
    val diff = minLength - (sides[0].length + sides[sides.size - 1].length)

    clear()
    append(sides[0])
    if(diff > 0) {
        append((draw ?: " ").repeat(diff))
    }else {
        append('\n')
    }
    append(sides[sides.size - 1])
    return this
}
