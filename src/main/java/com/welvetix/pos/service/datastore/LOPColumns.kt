/*
 * String column names of the LOPEntity table, used by the CREATE TABLE statement in
 * InternalDatabase.
 */
package com.welvetix.pos.service.datastore

object LOPColumns {
    const val ID = "id"
    const val CREDIT_PRODUCTS = "creditProducts"
    const val CREDIT_PRODUCTS_LEN = "creditProductsLength"
    const val DEBIT_PRODUCTS = "debitProducts"
    const val DEBIT_PRODUCTS_LEN = "debitProductsLength"
}
