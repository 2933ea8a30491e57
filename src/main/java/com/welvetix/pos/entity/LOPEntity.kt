/*
 * Stores credit and debit product strings with their lengths as one datastore entity.
 */
package com.welvetix.pos.entity

import com.welvetix.pos.service.datastore.annotation.Entity

@Entity
data class LOPEntity(
    var id: String = ID,
    var creditProducts: String = "",
    var creditProductsLength: Int = -1,
    var debitProducts: String = "",
    var debitProductsLength: Int = -1
) {

    /**
     * ID is the default id, so every instance built without an explicit id shares it.
     */
    companion object {
        @JvmStatic
        val ID: String = "0"
    }

}
