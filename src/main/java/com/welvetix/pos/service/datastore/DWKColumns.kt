/*
 * String column names of the DWKEntity table, used to build its CREATE TABLE statement.
 */
package com.welvetix.pos.service.datastore

object DWKColumns {
    const val ID = "id"
    const val ENCRYPTION_MODE = "encryptionMode"
    const val PUBLIC_KEY = "publicKey"
    const val PUBLIC_KEY_EXPONENT = "publicKeyExponent"
}
