/*
 * One transaction with its id, amount as text, option, card brand, date and time.
 */
package com.welvetix.pos.collection

import com.welvetix.pos.type.CardBrand
import com.welvetix.pos.type.Option

data class VoidTransaction(
    val id: String,
    val amount: String,
    val option: Option,
    val cardBrand: CardBrand,
    val date: String,
    val time: String
)
