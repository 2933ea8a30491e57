/*
 * Compile-time constants that record the project version, source branch and commit of this build.
 */
package com.welvetix.pos

internal object BuildConfig {
    const val PROJECT_VERSION: String = "5.1.2"
    const val GIT_BRANCH: String = "HEAD"
    const val GIT_COMMIT: String = "1e17d3a240f0a76f0b5bc4438b4f6361adb867b3"
}
