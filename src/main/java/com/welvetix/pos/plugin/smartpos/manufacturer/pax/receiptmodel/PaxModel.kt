/*
 * Maps printed terminal model names to enum entries, ignoring letter case.
 */
package com.welvetix.pos.plugin.smartpos.manufacturer.pax.receiptmodel

internal enum class PaxModel(val modelName: String) {
    A910("A910"),
    A910S("A910S");

    companion object {
        /**
         * Unmatched names throw IllegalArgumentException; "a910s" yields A910S.
         */
        fun fromModelName(modelName: String): PaxModel =
            requireNotNull(entries.find { it.modelName.compareTo(modelName, ignoreCase = true) == 0 }) {
                "No entry of `PaxModel` matches the model name $modelName."
            }
    }
}
