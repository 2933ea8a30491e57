package com.welvetix.pos.utils

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

/**
 * Returns true if the exception is a known network exception type, otherwise returns false.
 */
fun Throwable.isNetworkException(): Boolean {
    // Subclasses match too; any other failure, including other IO errors, returns false.
    return when (this) {
        is UnknownHostException -> true
        is SocketTimeoutException -> true
        is SSLException -> true
        else -> false
    }
}
