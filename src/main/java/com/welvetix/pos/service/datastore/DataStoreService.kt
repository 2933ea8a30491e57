/*
 * Entry point for opening a named database, set up through a DatabaseConfiguration builder lambda.
 */
package com.welvetix.pos.service.datastore

import com.welvetix.pos.service.Service

interface DataStoreService : Service {
    fun createDatabase(
            name: String,
            databaseConfiguration: DatabaseConfiguration.() -> Unit
    ): Database
}
