/*
 * Preset report ranges, each carrying a display label in literal.
 */
package com.welvetix.pos.service.report

enum class ReportThreshold(val literal: String) {
    TODAY("Hoje"),
    YESTERDAY("Ontem"),
    DAY_BEFORE_YESTERDAY("Anteontem"),
    CUSTOM("Personalizado")
}
