/*
 * Stores a menu-selection Callback under the public "menu_selection_callback" key. The static
 * getter reads that entry from a Request through opt, with null as the fallback.
 */
package com.welvetix.pos.requestfield

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Callback
import com.welvetix.pos.type.CallbackCallable
import com.welvetix.pos.type.Request

interface MenuSelectionCallbackRequestField<T, TResponse> : Builder {

    companion object GETTER {
        const val MENU_SELECTION_CALLBACK_REQUEST_FIELD = "menu_selection_callback"

        @JvmStatic
        fun menuSelectionCallback(request: Request): CallbackCallable? =
            request.opt(MENU_SELECTION_CALLBACK_REQUEST_FIELD, null)
    }

    /**
     * TResponse types the callback only here; the getter returns it as the untyped
     * CallbackCallable.
     */
    fun menuSelectionCallback(callback: Callback<TResponse>): T {
        fields[MENU_SELECTION_CALLBACK_REQUEST_FIELD] = callback
        @Suppress("UNCHECKED_CAST")
        return this as T
    }
}
