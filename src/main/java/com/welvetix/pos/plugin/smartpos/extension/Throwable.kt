/*
 * Maps a throwable to a short Portuguese message: payment exceptions pass their own message, known
 * connectivity failures get fixed texts, and anything else gets a generic failure text.
 */
package com.welvetix.pos.plugin.smartpos.extension

import com.welvetix.pos.exception.ZoopClosedConnectionException
import com.welvetix.pos.exception.ZoopNetworkException
import com.welvetix.pos.exception.ZoopPaymentException
import com.welvetix.pos.exception.ZoopTimeoutException
import com.welvetix.pos.exception.ZoopUnavailableConnectivityException

fun Throwable.getErrorMessage(): String? {
    // Branches are checked in order, so the first matching type wins. Null is returned only for a
    // ZoopPaymentException that has no message.
    return when (this) {
        is ZoopPaymentException -> message
        is ZoopTimeoutException -> "Tempo excedido"
        is ZoopClosedConnectionException -> "Conexão foi interrompida"
        is ZoopNetworkException -> "Falha de comunicação"
        is ZoopUnavailableConnectivityException -> "Sistema indisponível"
        else -> "Falha na transação"
    }
}
