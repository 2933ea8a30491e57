/*
 * Registers a plugin for smart payment terminals that exposes payment, void, Pix, printing,
 * reporting and shift operations as named routes, each served by a controller built fresh for
 * every request. Services come from the plugin locator. One terminal manufacturer object and one
 * plugin database are created up front and handed to the controllers that need them. On
 * initialization the plugin builds the database and adds its routes, then wipes terminal data when
 * a stored activation hash no longer matches the serial number, marketplace and seller. Public
 * routes skip the session check that guards all others, and companion factories return request
 * builders preset to the matching route names.
 */
package com.welvetix.pos.plugin.smartpos

import android.database.sqlite.SQLiteException

import com.welvetix.pos.exception.ZoopException
import com.welvetix.pos.entity.ClosedShiftsEntity
import com.welvetix.pos.entity.DWKEntity
import com.welvetix.pos.entity.LOPEntity
import com.welvetix.pos.entity.TLREntity
import com.welvetix.pos.entity.TransactionEntity
import com.welvetix.pos.plugin.Parameters
import com.welvetix.pos.plugin.Plugin
import com.welvetix.pos.plugin.public_.controller.AsyncPaymentDataController
import com.welvetix.pos.plugin.public_.controller.CloseShiftController
import com.welvetix.pos.plugin.public_.controller.ClosedShiftsController
import com.welvetix.pos.plugin.public_.controller.LastReceiptController
import com.welvetix.pos.plugin.public_.controller.ReportController
import com.welvetix.pos.plugin.public_.requestBuilder.AsyncPaymentDataRequestBuilder
import com.welvetix.pos.plugin.public_.requestBuilder.CloseShiftRequestBuilder
import com.welvetix.pos.plugin.public_.requestBuilder.ClosedShiftsRequestBuilder
import com.welvetix.pos.plugin.public_.requestBuilder.LastReceiptRequestBuilder
import com.welvetix.pos.plugin.public_.requestBuilder.ReportRequestBuilder
import com.welvetix.pos.plugin.smartpos.controller.ApiSettingsController
import com.welvetix.pos.plugin.smartpos.controller.AsyncPayController
import com.welvetix.pos.plugin.smartpos.controller.CardDetectorController
import com.welvetix.pos.plugin.smartpos.controller.CardFingerprintController
import com.welvetix.pos.plugin.smartpos.controller.DatabaseMigrationController
import com.welvetix.pos.plugin.smartpos.controller.KeyValidationController
import com.welvetix.pos.plugin.smartpos.controller.PayController
import com.welvetix.pos.plugin.smartpos.controller.PixPayController
import com.welvetix.pos.plugin.smartpos.controller.PrinterController
import com.welvetix.pos.plugin.smartpos.controller.PublicDeviceController
import com.welvetix.pos.plugin.smartpos.controller.TableLoadController
import com.welvetix.pos.plugin.smartpos.controller.VoidController
import com.welvetix.pos.plugin.smartpos.manufacturer.TerminalManufacturerFactory
import com.welvetix.pos.plugin.smartpos.manufacturer.terminal.TerminalManufacturer
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSApiSettingsRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSAsyncPaymentRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSCardDetectionRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSCardFingerprintRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSDatabaseMigrationRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPaymentRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPixPaymentRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPrinterRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSPublicDeviceRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSTableLoadRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSVoidRequestBuilder
import com.welvetix.pos.plugin.smartpos.requestBuilder.SmartPOSZoopKeyValidationRequestBuilder
import com.welvetix.pos.service.configuration.ConfigurationService
import com.welvetix.pos.service.datastore.DataStoreService
import com.welvetix.pos.service.datastore.Database
import com.welvetix.pos.service.eventbus.EventBusService
import com.welvetix.pos.service.log.LogService
import com.welvetix.pos.service.platform.PlatformService
import com.welvetix.pos.service.preferences.PreferencesService
import com.welvetix.pos.service.report.ReportService
import com.welvetix.pos.service.route.Controller
import com.welvetix.pos.service.route.RouteService
import com.welvetix.pos.service.transactionparser.TransactionParser
import com.welvetix.pos.service.transactionservice.TransactionService
import com.welvetix.pos.service.zec.ZECService
import com.welvetix.pos.type.Version

import kotlin.jvm.JvmStatic

/**
 * The lifecycle is initialize, then any number of routed requests, then terminate. Between those
 * two calls the plugin's routes stay registered with the shared route service.
 */
class SmartPOSPlugin(parameters: Parameters) : Plugin(parameters) {

    /**
     * Each service here is obtained through the plugin's locator delegate rather than passed in
     * the constructor.
     */
    private val logService: LogService by locator()
    private val routeService: RouteService by locator()
    private val zecService: ZECService by locator()
    private val configurationService: ConfigurationService by locator()
    private val platformService: PlatformService by locator()
    private val dataStoreService: DataStoreService by locator()
    private val eventBusService: EventBusService by locator()
    private val preferencesService: PreferencesService by locator()
    private val transactionParser: TransactionParser by locator()
    private val transactionService: TransactionService by locator()
    /**
     * Built once at construction from three located services and shared by every hardware-facing
     * controller. Its serial number also feeds setTerminal, the reset's terminal fallback and the
     * activation hash.
     */
    private val manufacturer: TerminalManufacturer = TerminalManufacturerFactory(platformService, logService, configurationService)
        .build()
    private val reportService: ReportService by locator()
    /**
     * Assigned only in setupDatabase, so any read before initialize reaches that call throws.
     * Route lambdas and the cleanup steps rely on it being set first.
     */
    private lateinit var pluginDatabase: Database

    override val targetApi: TargetApi = TargetApi("3", "+", "+")

    /**
     * Builds a new Version on each read. The version text must be kept in step with the string
     * logged in initialize.
     */
    override val version: Version
        get() = Version(
            "1.8.4",
            "unknown",
            "a1c897ad67b4825f4d0229728337998e64e426fd"
        )

    /**
     * Preference key under which the activation hash is stored as a Long.
     */
    private val activationHashKey: String
        get() = "zoop.sdk.smartpos.terminal.activationHash"

    /**
     * Order matters. The database must exist before the reset and the prune, or the lateinit
     * pluginDatabase throws. They run before setTerminal() fills in the session terminal, so the
     * reset falls back to the serial number itself. Routes are registered and the plugin is
     * marked initialized before that cleanup runs.
     */
    override fun initialize() {
        logService.log("SmartPOS", "initialize on Plugin called")
        logService.log("SmartPOS", "Plugin version: 1.8.4")
        super.initialize()
        setupDatabase()
        registerRoutes()
        setIsInitialized(true)
        resetDatabaseIfNecessary()
        pruneTransactionRecords()
        setTerminal()
    }

    private fun setupDatabase() {
          // Registers the five entity classes with the new database. The reset and prune steps in
          // initialize work on this database.
          pluginDatabase = dataStoreService.createDatabase(PluginConstants.DATABASE_NAME) {
            entities.addAll(
                listOf(
                    DWKEntity::class,
                    LOPEntity::class,
                    TLREntity::class,
                    ClosedShiftsEntity::class,
                    TransactionEntity::class
                )
            )
        }
    }

    /**
     * Each lambda defers building the controller until a request arrives, so pluginDatabase and
     * the services are read at request time and no controller state survives between requests.
     * Route names here must match unregisterRoutes and the companion builders exactly. Otherwise a
     * builder targets an unregistered route, or terminate leaves a route behind.
     */
    private fun registerRoutes() {
        routeService.add("SmartPOS/pay",
            Controller {
                // Throws before the controller is built when the session is invalid, so the
                // request never reaches payment code.
                ensureValidSession()
                PayController(
                    zecService,
                    configurationService,
                    logService,
                    manufacturer,
                    pluginDatabase,
                    transactionParser,
                    transactionService
                ).handle(it)
            })

        routeService.add("SmartPOS/void",
            Controller {
                ensureValidSession()
                VoidController(
                    zecService,
                    configurationService,
                    logService,
                    manufacturer,
                    pluginDatabase,
                    transactionParser,
                    transactionService
                ).handle(it)
            })

        routeService.add("SmartPOS/pix",
            Controller {
                ensureValidSession()
                PixPayController(
                    zecService,
                    configurationService,
                    logService,
                    transactionParser,
                    manufacturer,
                    pluginDatabase,
                    platformService
                ).handle(it)
            })

        routeService.add("SmartPOS/printer",
            Controller {
                ensureValidSession()
                PrinterController(manufacturer, logService).handle(it)
            })

        routeService.add("SmartPOS/tableLoad",
            Controller {
                ensureValidSession()
                TableLoadController(
                    zecService,
                    configurationService,
                    logService,
                    manufacturer,
                    pluginDatabase,
                    transactionService
                ).handle(it)
            })

        // The four public routes skip the session check, so their handlers can run before a seller
        // session exists. None of them is given the plugin database.
        routeService.add("public/SmartPOS/zoopKey",
            Controller {
                KeyValidationController(logService, manufacturer).handle(it)
            })

        routeService.add("public/SmartPOS/apiSettings",
            Controller {
                ApiSettingsController(
                    zecService,
                    logService
                ).handle(it)
            })

        routeService.add("public/SmartPOS/cardDetection",
            Controller {
                CardDetectorController(
                    logService,
                    manufacturer
                ).handle(it)
            })

        routeService.add("public/SmartPOS/publicDevice",
            Controller {
                PublicDeviceController(manufacturer).handle(it)
            })

        // The report and shift routes take reportService and the database but no manufacturer.
        routeService.add("SmartPOS/last_receipt",
            Controller {
                ensureValidSession()
                LastReceiptController(
                    logService,
                    reportService,
                    pluginDatabase,
                    configurationService
                ).handle(it)
            })

        routeService.add("SmartPOS/reports",
            Controller {
                ensureValidSession()
                ReportController(
                    logService,
                    reportService,
                    pluginDatabase,
                    configurationService
                ).handle(it)
            })

        routeService.add("SmartPOS/closeShift",
            Controller {
                ensureValidSession()
                CloseShiftController(
                    logService,
                    reportService,
                    pluginDatabase,
                    configurationService
                ).handle(it)
            })

        routeService.add("SmartPOS/closedShifts",
            Controller {
                ensureValidSession()
                ClosedShiftsController(
                    logService,
                    reportService,
                    pluginDatabase,
                    configurationService
                ).handle(it)
            })

        routeService.add("SmartPOS/dbMigration",
            Controller {
                ensureValidSession()
                DatabaseMigrationController(
                    pluginDatabase,
                    configurationService,
                    platformService
                ).handle(it)
            })

        routeService.add("SmartPOS/asyncPayment",
            Controller {
                ensureValidSession()
                AsyncPayController(
                    zecService,
                    configurationService,
                    logService,
                    manufacturer,
                    pluginDatabase,
                    transactionParser,
                    transactionService
                ).handle(it)
            })

        routeService.add(
            "SmartPOS/asyncPaymentData",
            Controller {
                ensureValidSession()
                AsyncPaymentDataController(logService, pluginDatabase, configurationService).handle(it)
            }
        )

        routeService.add("SmartPOS/cardFingerprint",
            Controller {
                ensureValidSession()
                CardFingerprintController(
                    manufacturer,
                    configurationService,
                    pluginDatabase,
                    logService
                ).handle(it)
            })
    }

    /**
     * Handles three cases. A session terminal equal to the serial number returns without logging.
     * An empty one is replaced by the serial number. Any other non-empty value is kept as given
     * and only logged. For example, with serial X and an empty session terminal, the session
     * terminal becomes X.
     */
    private fun setTerminal() {
        val serialNumber = manufacturer.terminalSystem.getSerialNumber()
        if (configurationService.session.terminal == serialNumber) {
            return
        }
        if (configurationService.session.terminal.isEmpty()) {
            logService.info("SmartPOS", "Terminal not provided, setting serialNumber")
            configurationService.session.terminal = serialNumber
        }
        logService.info("SmartPOS", "Terminal: ${configurationService.session.terminal}")
    }

    /**
     * Compares the current activation hash with the stored one. On a mismatch, or when nothing has
     * been stored yet, it deletes this terminal's rows from five data sets and then stores the new
     * hash. The first start on a device therefore always runs the deletes.
     */
    override fun resetDatabaseIfNecessary() {
        if (isValidActivation()) {
            return
        }

        logService.log("SmartPOS", "Invalid activation. Resetting database.")
        // setTerminal() has not run yet, so an empty session terminal stands for the serial number.
        val terminal: String = configurationService.session.terminal.ifEmpty { manufacturer.terminalSystem.getSerialNumber() }
        // Each delete is wrapped on its own, so a SQLite failure in one is logged and the
        // remaining deletes still run.
        safeSqlStatement {
            pluginDatabase.statement.deleteDwkData(terminal)
        }
        safeSqlStatement {
            pluginDatabase.statement.deleteLopData(terminal)
        }
        safeSqlStatement {
            pluginDatabase.statement.deleteTableRecord(terminal)
        }
        safeSqlStatement {
            pluginDatabase.statement.deleteTransactions(terminal)
        }
        safeSqlStatement {
            pluginDatabase.statement.deleteClosedShifts(terminal)
        }

        logService.log("SmartPOS", "Database reseted.")
        // Saved even when some deletes failed, because safeSqlStatement swallows those errors. The
        // next initialize with the same serial, marketplace and seller then skips the reset.
        saveActivationHash()
    }

    /**
     * Catches only SQLiteException. Any other exception from the block propagates to the caller,
     * which during initialize stops the steps that follow.
     */
    private fun safeSqlStatement(statement: () -> Unit) {
        try {
            statement()
        } catch (e: SQLiteException) {
            logService.log("SmartPOS", "Fail to delete table because of ${e.message}")
        }
    }

    private fun isValidActivation(): Boolean {
        val currentHash = calculateActivationHash()
        val storedHash = preferencesService.loadLong(activationHashKey)

        // A missing stored value counts as invalid, so the reset runs whenever no hash has been
        // saved.
        return storedHash != null && currentHash == storedHash
    }

    private fun saveActivationHash() {
        val hash = calculateActivationHash()

        preferencesService.saveLong(activationHashKey, hash)
    }

    /**
     * Combines the hash codes of serial number, marketplace and seller with XOR and widens the Int
     * result to Long, so the stored value always lies within Int range. For example, hash codes 5,
     * 3 and 6 give 5 xor 3 = 6, then 6 xor 6 = 0. It uses the device serial number, not the
     * session terminal, so changing only the session terminal does not trigger a reset.
     */
    private fun calculateActivationHash(): Long {
        val terminal = manufacturer.terminalSystem.getSerialNumber().hashCode()
        val marketplace = configurationService.session.marketplace.hashCode()
        val seller = configurationService.session.seller.hashCode()

        return (terminal xor marketplace xor seller).toLong()
    }

    /**
     * Runs through transactionService opened on the plugin database. SQLite errors are logged and
     * initialization continues with setTerminal.
     */
    private fun pruneTransactionRecords() {
        safeSqlStatement {
            transactionService.open(pluginDatabase).pruneTransactionRecords()
        }
    }

    /**
     * Throws an exception naming this class when the session is not valid. Every non-public route
     * handler calls this first.
     */
    private fun ensureValidSession() {
        if (!this.configurationService.session.valid) {
            throw ZoopException("${javaClass.simpleName} requires a valid session")
        }
    }

    /**
     * Reverses registerRoutes and the initialized flag set in initialize. After this call,
     * requests to these route names are no longer dispatched here.
     */
    override fun terminate() {
        unregisterRoutes()
        setIsInitialized(false)
    }

    /**
     * Must list exactly the routes added in registerRoutes. A name missing here stays routed after
     * terminate.
     */
    private fun unregisterRoutes() {
        routeService.remove("SmartPOS/pay")
        routeService.remove("SmartPOS/void")
        routeService.remove("SmartPOS/pix")
        routeService.remove("SmartPOS/printer")
        routeService.remove("SmartPOS/tableLoad")
        routeService.remove("public/SmartPOS/zoopKey")
        routeService.remove("public/SmartPOS/apiSettings")
        routeService.remove("public/SmartPOS/cardDetection")
        routeService.remove("public/SmartPOS/publicDevice")
        routeService.remove("SmartPOS/last_receipt")
        routeService.remove("SmartPOS/reports")
        routeService.remove("SmartPOS/closeShift")
        routeService.remove("SmartPOS/closedShifts")
        routeService.remove("SmartPOS/dbMigration")
        routeService.remove("SmartPOS/asyncPayment")
        routeService.remove("SmartPOS/asyncPaymentData")
        routeService.remove("SmartPOS/cardFingerprint")
    }

    /**
     * JvmStatic exposes each factory as a static method to Java callers. Every factory returns a
     * fresh builder whose route string equals one registered in registerRoutes, so callers never
     * spell route names themselves.
     */
    companion object {
        @JvmStatic
        fun createPaymentRequestBuilder(): SmartPOSPaymentRequestBuilder {
            return SmartPOSPaymentRequestBuilder().route("SmartPOS/pay")
        }

        @JvmStatic
        fun createVoidRequestBuilder(): SmartPOSVoidRequestBuilder {
            return SmartPOSVoidRequestBuilder().route("SmartPOS/void")
        }

        @JvmStatic
        fun createPixPaymentRequestBuilder(): SmartPOSPixPaymentRequestBuilder {
            return SmartPOSPixPaymentRequestBuilder().route("SmartPOS/pix")
        }

        @JvmStatic
        fun createTableLoadRequestBuilder(): SmartPOSTableLoadRequestBuilder {
            return SmartPOSTableLoadRequestBuilder().route("SmartPOS/tableLoad")
        }

        @JvmStatic
        fun createPrintRequestBuilder(): SmartPOSPrinterRequestBuilder {
            return SmartPOSPrinterRequestBuilder().route("SmartPOS/printer")
        }

        @JvmStatic
        fun createZoopKeyValidationRequestBuilder(): SmartPOSZoopKeyValidationRequestBuilder {
            // Targets a public route, so requests built here are served without a valid session.
            return SmartPOSZoopKeyValidationRequestBuilder().route("public/SmartPOS/zoopKey")
        }

        @JvmStatic
        fun createApiSettingsRequestBuilder(): SmartPOSApiSettingsRequestBuilder {
            return SmartPOSApiSettingsRequestBuilder().route("public/SmartPOS/apiSettings")
        }

        @JvmStatic
        fun createCardDetectionRequestBuilder(): SmartPOSCardDetectionRequestBuilder {
            return SmartPOSCardDetectionRequestBuilder().route("public/SmartPOS/cardDetection")
        }

        @JvmStatic
        fun createPublicDeviceRequestBuilder(): SmartPOSPublicDeviceRequestBuilder {
            return SmartPOSPublicDeviceRequestBuilder().route("public/SmartPOS/publicDevice")
        }

        /**
         * The reporting and shift builders are generic types from the public_ requestBuilder
         * package. Only the route string set here directs them to this plugin's handlers.
         */
        @JvmStatic
        fun createLastReceiptRequestBuilder(): LastReceiptRequestBuilder {
            return LastReceiptRequestBuilder().route("SmartPOS/last_receipt")
        }

        @JvmStatic
        fun createReportsRequestBuilder(): ReportRequestBuilder {
            return ReportRequestBuilder().route("SmartPOS/reports")
        }

        @JvmStatic
        fun createCloseShiftRequestBuilder(): CloseShiftRequestBuilder {
            return CloseShiftRequestBuilder().route("SmartPOS/closeShift")
        }

        @JvmStatic
        fun createClosedShiftsRequestBuilder(): ClosedShiftsRequestBuilder {
            return ClosedShiftsRequestBuilder().route("SmartPOS/closedShifts")
        }

        @JvmStatic
        fun createDatabaseMigrationRequestBuilder(): SmartPOSDatabaseMigrationRequestBuilder {
            return SmartPOSDatabaseMigrationRequestBuilder().route("SmartPOS/dbMigration")
        }

        @JvmStatic
        fun createAsyncPaymentRequestBuilder(): SmartPOSAsyncPaymentRequestBuilder {
            return SmartPOSAsyncPaymentRequestBuilder().route("SmartPOS/asyncPayment")
        }

        @JvmStatic
        fun createCheckAsyncPaymentDataRequestBuilder(): AsyncPaymentDataRequestBuilder {
            // This is also a generic builder type, pointed at this plugin's async payment data
            // route. That route still requires a valid session.
            return AsyncPaymentDataRequestBuilder().route("SmartPOS/asyncPaymentData")
        }

        @JvmStatic
        fun createCardFingerprintRequestBuilder(): SmartPOSCardFingerprintRequestBuilder {
            return SmartPOSCardFingerprintRequestBuilder().route("SmartPOS/cardFingerprint")
        }
    }
}
