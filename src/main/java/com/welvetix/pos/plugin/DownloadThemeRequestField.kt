/*
 * Builder mixin that writes a downloadTheme flag into the builder's shared fields map; the static
 * reader fetches it from a Request through opt, with true as the fallback.
 */
package com.welvetix.pos.plugin

import com.welvetix.pos.type.Builder
import com.welvetix.pos.type.Request

interface DownloadThemeRequestField<T> : Builder {


    fun downloadTheme(downloadTheme: Boolean): T {
        fields[REQUEST_FIELD__DOWNLOAD_THEME] = downloadTheme
        return this as T
    }


    companion object {
        const val REQUEST_FIELD__DOWNLOAD_THEME = "downloadTheme"

        @JvmStatic
        fun downloadTheme(request: Request) =
            request.opt(REQUEST_FIELD__DOWNLOAD_THEME, true)
    }
}
