/*
 * Suspending handler given a UserSelection of MenuOptionsData, called from coroutine code.
 */
package com.welvetix.pos.type

import com.welvetix.pos.collection.MenuOptionsData
import com.welvetix.pos.collection.UserSelection

interface CreditOptionsMenuEventHandler {
    suspend fun handle(options: UserSelection<MenuOptionsData>)
}
