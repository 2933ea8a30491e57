/*
 * Holds runtime settings in memory, seeded from Defaults, and derives service URLs from the
 * environment and the current session. Plain settings sit in private fields with pass-through
 * accessors, so each read sees the latest write. The URL getters are recomputed on every read: a
 * non-empty session endpoint wins, and otherwise the environment picks a production or staging
 * default. Changing the session or the environment therefore changes later URL reads.
 */
package com.welvetix.pos.service.configuration

import com.welvetix.pos.Defaults
import com.welvetix.pos.service.preferences.PreferencesService
import com.welvetix.pos.type.Environment
import com.welvetix.pos.type.LogLevel
import com.welvetix.pos.type.Session
import com.welvetix.pos.type.TestParameters

internal class InternalConfigurationService(
    private val preferences: PreferencesService
) : ConfigurationService {

    override var sendErrorLogs: Boolean = Defaults.sendErrorLogs
    override var sendMetrics: Boolean = Defaults.sendMetrics

    private var _logLevel = Defaults.logLevel
    private var _timeout: Long = Defaults.timeout
    private var _displayMessageDelay: Long = Defaults.displayMessageDelay
    private var _jitter: Long = Defaults.jitter // 30s
    private var _isStrictMode: Boolean = Defaults.strictMode
    private var _environment: Environment = Defaults.environment
    private var _maxTransactionValue = Defaults.maxTransactionValue
    private var _passwordPromptThreshold: Long = Defaults.passwordPromptThreshold
    /**
     * Starts as Session.Invalid(); the endpoint getters below read whichever session is current
     * when they are called.
     */
    private var _session: Session = Session.Invalid()
    private var _testParameters: TestParameters = TestParameters.TestParametersData()

    /**
     * Overrides the interface's val with a var, so only code holding this class can replace the
     * session or test parameters.
     */
    override var session: Session
        get() = _session
        set(value) { _session = value }
    override var testParameters: TestParameters
        get() = _testParameters
        set(value) { _testParameters = value }
    override var environment: Environment
        get() = _environment
        set(value) { _environment = value }
    override var isStrictMode: Boolean
        get() = _isStrictMode
        set(value) { _isStrictMode = value }
    override var logLevel: LogLevel
        get() = _logLevel
        set(value) { _logLevel = value }
    override var timeout: Long
        get() = _timeout
        set(value) { _timeout = value }
    override var displayMessageDelay: Long
        get() = _displayMessageDelay
        set(value) { _displayMessageDelay = value }
    override var jitter: Long
        get() = _jitter
        set(value) { _jitter = value }
    /**
     * Depends only on the environment, not the session; any environment other than Production
     * selects the staging host.
     */
    override val zoopApi: String
        get() = if (environment == Environment.Production) {
            "https://api.payments.example"
        } else {
            "https://api.payments.staging.example"
        }
    override val zoopNewApi: String
        get() {
            // A non-empty session endpoint is returned unchanged; only an empty string falls back
            // to the environment default.
            var zoopNewApiUrl = session.lambdaEndpoint
            if (zoopNewApiUrl.isEmpty()) {
                zoopNewApiUrl = if (environment === Environment.Production) {
                    "https://payments.api.example"
                } else {
                    "https://payments.api.staging.example"
                }
            }
            return zoopNewApiUrl
        }
    override val zoopTechApi: String
        get() = if (environment == Environment.Production) {
            "https://api.example"
        } else {
            "https://payments.api.staging.tech.example"
        }
    override val zoopWebsocketUrl: String
        get() {
            val defaultProdUrl = "wss://zec.example"
            val defaultStagingUrl = "wss://zec-staging.example"

            // Sanity check the URL, and "fill in" some defaults if things are missing.
            var zoopWsUrl = session.hostEndpoint
            if (zoopWsUrl.isNotEmpty()) {
                if (!zoopWsUrl.startsWith("wss://")) {
                    zoopWsUrl = "wss://$zoopWsUrl"
                }
            } else {
                zoopWsUrl = if (environment === Environment.Production) {
                    defaultProdUrl
                } else {
                    defaultStagingUrl
                }
            }
            return zoopWsUrl
        }
    override var maxTransactionValue: Long
        get() = _maxTransactionValue
        set(value) { _maxTransactionValue = value }
    override var passwordPromptThreshold: Long
        get() = _passwordPromptThreshold
        set(value) { _passwordPromptThreshold = value }
    /**
     * Uses the same fallback pattern as zoopNewApi, reading the session's async confirm endpoint;
     * its defaults match the zoopApi hosts.
     */
    override val asyncConfirmEndpoint: String
        get() = run {
            var asyncConfirmUrl = session.asyncConfirmEndpoint
            if (asyncConfirmUrl.isEmpty()) {
                asyncConfirmUrl = if (environment === Environment.Production) {
                    "https://api.payments.example"
                } else {
                    "https://api.payments.staging.example"
                }
            }
            asyncConfirmUrl
        }
}
