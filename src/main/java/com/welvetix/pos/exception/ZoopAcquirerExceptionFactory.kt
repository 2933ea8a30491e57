/*
 * Picks the AcquirerExceptionFactory for an acquirer; the when has no else, so every Acquirer
 * value needs a branch.
 */
package com.welvetix.pos.exception

import com.welvetix.pos.exception.factory.RedeExceptionFactory
import com.welvetix.pos.type.Acquirer

sealed class ZoopAcquirerExceptionFactory {
    companion object {
        fun create(acquirer: Acquirer): AcquirerExceptionFactory = when (acquirer) {
            Acquirer.REDE -> RedeExceptionFactory()
        }
    }
}
