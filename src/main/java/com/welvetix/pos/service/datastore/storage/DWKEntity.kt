/*
 * Holds one DWK row: an id, an encryption mode, and a public key with its exponent.
 */
package com.welvetix.pos.service.datastore.storage

internal data class DWKEntity(
    val id: String,
    val encryptionMode: Long,
    val publicKey: String,
    val publicKeyExponent: String
)
