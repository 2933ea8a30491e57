/*
 * Carries a menu prompt, its selectable options and a default choice as a Response value.
 */
package com.welvetix.pos.plugin.smartpos.requestBuilder

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection
import com.welvetix.pos.type.Response

data class SmartPOSMenuOptions(
    val options: UserSelection<MenuOptionsData>,
    val title: String,
    val defaultOption: Int
): Response
