package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

/**
 *
 * DataWorkingKey
 *
 * @param id - id da entidade no banco de dados.
 * @param encryptionMode - método de criptografia.
 * @param publicKey - chave pública.
 * @param publicKeyExponent - expoente da chave pública.
 *
 * */
@Entity
data class DWKEntity(
    var id: String = ID,
    var encryptionMode: Int = -1,
    var publicKey: String = "",
    var publicKeyExponent: String = ""
) {
    /**
     * Default id for every DWKEntity, so instances built without an id share primary key "0".
     */
    companion object {
        /**
         * Lets Java callers read ID as a static member.
         */
        @JvmStatic
        val ID = "0"
    }
}
