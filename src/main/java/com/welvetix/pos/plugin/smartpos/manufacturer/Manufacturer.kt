/*
 * Fixed set of terminal makers, each paired with its uppercase literal.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer

enum class Manufacturer(val literal: String) {
    PAX("PAX"),
    GERTEC("GERTEC"),
    INGENICO("INGENICO"),
    GOOGLE("GOOGLE")
}
