/*
 * Builds an InternalDatabase by applying the caller's lambda to a fresh DatabaseConfiguration,
 * then handing that configuration, the normalized file name and the shared context and services to
 * the new database. Each call constructs a new InternalDatabase with nothing cached, so two calls
 * with the same name give two helpers for one file.
 */
package com.welvetix.pos.service.datastore

import android.content.Context
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.log.LogService

class InternalDataStoreService(
        private val context: Context,
        private val configurationService: ConfigurationService,
        private val logService: LogService
) : DataStoreService {
    override fun createDatabase(
            name: String,
            databaseConfiguration: DatabaseConfiguration.() -> Unit
    ): Database {
        DatabaseConfiguration().also(databaseConfiguration)
                .run {
                    // A name without ".db" gets the suffix appended, so "pos" and "pos.db" both
                    // open the file "pos.db".
                    return InternalDatabase(
                            context,
                            "${name.removeSuffix(".db")}.db",
                            this,
                            configurationService,
                            logService
                    )
                }
    }
}
