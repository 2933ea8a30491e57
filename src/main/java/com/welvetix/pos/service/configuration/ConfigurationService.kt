/*
 * Settings contract that services use to read the session, environment and limits. It also exposes
 * service URLs whose values can depend on the session and the environment, while the fields
 * declared as var can be changed at runtime.
 */
package com.welvetix.pos.service.configuration

import com.welvetix.pos.service.Service
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters

interface ConfigurationService : Service {
    /**
     * Read-only through this interface, so callers cannot replace the session through it.
     */
    val session: Session
    val testParameters: TestParameters
    var environment: Environment
    var isStrictMode: Boolean
    var logLevel: LogLevel
    var timeout: Long
    var displayMessageDelay: Long
    var jitter: Long
    val zoopApi: String
    val zoopNewApi: String
    val zoopTechApi: String
    val zoopWebsocketUrl: String
    var sendErrorLogs: Boolean
    var sendMetrics: Boolean
    var maxTransactionValue: Long
    var passwordPromptThreshold: Long
    val asyncConfirmEndpoint: String
}
