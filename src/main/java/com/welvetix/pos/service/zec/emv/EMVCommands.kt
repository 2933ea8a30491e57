/*
 * Declares the terminal command set as classes that extend EMVCommand, one per three-letter code,
 * with the outer interfaces serving only as namespaces. Each class sets its copy flags in an init
 * block and then declares its fields in the order they are listed, using the base helpers number,
 * text, binary, dynamic, segment, flag, raw and gorge. Commands in Shared pass only the code to
 * EMVCommand. Commands under V1 to V25 also pass a version number that matches the interface name,
 * so the same code, such as PIX, SCR or CHR, appears once per version and callers choose one by
 * its qualified name.
 */
package com.welvetix.pos.service.zec.emv

/**
 * Has no members of its own and is never implemented here; it only groups nested interfaces, whose
 * nested classes Kotlin makes public and static so they can be constructed without an instance.
 */
interface EMVCommands {

    /**
     * Every class in this group calls the one-argument EMVCommand constructor, so none of them
     * carries a version number, unlike the classes under the V interfaces below.
     */
    interface Shared {

        /**
         * Shares its shape with ECL and SMS: copied length off and a single dynamic payload whose
         * second argument is 3.
         */
        class CSR : EMVCommand("CSR") {
            init {
                // The init block sits above the field declarations, and Kotlin runs init blocks
                // and property initializers in textual order, so this flag is set before any field
                // helper below is called.
                copyCommandLengthEnabled = false
            }

            /**
             * Renames the JVM getter of Payload from getPayload to getPayload_2, while Kotlin
             * callers still write Payload; the same annotation appears on every Payload and
             * Version property in this file.
             */
            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        /**
         * Declares no fields, so it carries only its command code; REP, ACK and TLE below are the
         * other three commands with no fields.
         */
        class VOL : EMVCommand("VOL")

        class REP : EMVCommand("REP")

        /**
         * Has no init block, so it keeps the copy flags at whatever EMVCommand sets by default;
         * the version here is binary with width 1, while VIX uses width 2.
         */
        class LGN : EMVCommand("LGN") {
            @get:JvmName("getVersion_2")
            val Version = binary("version", 1).required()
            val terminalSerialNumber = text("terminal_serial_number", 20).required()
        }

        /**
         * The one-digit encryptionMode could hold 0 to 9, and min(0).max(3) narrows that to four
         * values; the field is not marked required, unlike the two key fields.
         */
        class DWK : EMVCommand("DWK") {
            val encryptionMode = number("encryption_mode", 1).min(0).max(3)
            val publicKey = text("public_key", 256).required()
            val publicKeyExponent = text("public_key_exponent", 6).required()
        }

        class GIN : EMVCommand("GIN") {
            /**
             * Two digits hold 0 through 99, so these bounds span the whole width. The same holds
             * for GTS locale, TLI acquirer and the GTK keys.
             */
            val type = number("type", 2).min(0).max(99)
        }

        /**
         * Uses range(0, 99) where GIN and GTS chain min(0).max(99); the bounds passed are the
         * same.
         */
        class OPN : EMVCommand("OPN") {
            val serialPort = number("serial_port", 2).range(0, 99)
        }

        /**
         * Declares two number-then-segment pairs, credit first and then debit, each segment
         * declared with arguments 2 and 4 and preceded by a three-digit number field.
         */
        class LOP : EMVCommand("LOP") {
            init {
                copyCommandLengthEnabled = false
            }

            val creditProductsLength = number("credit_products_length", 3)
            val creditProducts = segment("credit_products", 2, 4)
            val debitProductsLength = number("debit_products_length", 3)
            val debitProducts = segment("debit_products", 2, 4)
        }

        /**
         * Neither field declares bounds or required(), so any value that fits the one- and
         * two-digit widths is accepted here.
         */
        class GDU : EMVCommand("GDU") {
            val cryptographyMode = number("cryptography_mode", 1)
            val keySlot = number("key_slot", 2)
        }

        /**
         * Command string is "PPC" while the class is PPComp_Status. This is the only command that
         * turns off all three copy flags. data is required; code is not.
         */
        class PPComp_Status : EMVCommand("PPC") {
            init {
                copyCommandNameEnabled = false
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            /**
             * The Kotlin property is named code, but the field name passed to binary is "status",
             * so lookups by field name must use "status".
             */
            val code = binary("status", 1)
            /**
             * data takes whatever follows code through raw(), with no declared width.
             */
            val data = raw("data").required()
        }

        /**
         * Laid out like CSR and ECL: the length copy is off and a single dynamic payload follows.
         */
        class SMS : EMVCommand("SMS") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        /**
         * Layout matches DSA and CLO: both length and version copies are off, and a single dynamic
         * field follows; only the field names differ.
         */
        class DSP : EMVCommand("DSP") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("display_terminal_message", 3)
        }

        class DSA : EMVCommand("DSA") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("display_application_message", 3)
        }

        /**
         * Orders two dynamic texts around a one-digit messageType: message, then type, then
         * comment.
         */
        class DSB : EMVCommand("DSB") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("message", 3)
            val messageType = number("message_type", 1)
            val comment = dynamic("comment", 3)
        }

        class CLO : EMVCommand("CLO") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("message", 3)
        }

        /**
         * The only Shared command that disables just the version copy and keeps the length copy,
         * followed by four flag fields in a fixed order: keyboard, magnetic stripe, chip,
         * contactless.
         */
        class CKE : EMVCommand("CKE") {
            init {
                copyCommandVersionEnabled = false
            }

            val keyboardEnabled = flag("key_board_enabled")
            val magneticStripCardEnabled = flag("magnetic_strip_card_enabled")
            val chipCardEnabled = flag("chip_card_enabled")
            val contactlessEnabled = flag("contactless_enabled")
        }

        /**
         * Same shape as VTF: one dynamic message whose second argument is 6, where DSP, CLO and
         * RMC pass 3.
         */
        class CPF : EMVCommand("CPF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("message", 6)
        }

        /**
         * RMC is what END.toRMC() returns, built with no message set.
         */
        class RMC : EMVCommand("RMC") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("message", 3)

            /**
             * The text of the message.
             */
            fun texto(): String = message()
        }

        /**
         * Carries no bounds and no required() on any field, so every FNC field is optional as
         * declared.
         */
        class FNC : EMVCommand("FNC") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * FNC turns off the copied length and starts with its own three-digit fncLength, which
             * caps that value at 999.
             */
            val fncLength = number("fnc_length", 3)
            val hostStatus = number("host_status", 1)
            val issuerType = number("issuer_type", 1)
            val authorizationCode = text("authorization_code", 2)
            /**
             * Declared as a segment with arguments 3 and 2, in contrast to the 2 and 4 used by the
             * product segments in LOP and GCR.
             */
            val tLVData = segment("tlv_data", 3, 2)
            /**
             * acquireData and tagData follow the segment as two dynamic fields, each with second
             * argument 3.
             */
            val acquireData = dynamic("acquire_data", 3)
            val tagData = dynamic("tag_data", 3)
        }

        /**
         * Has no fields of its own; only the length copy is off.
         */
        class END : EMVCommand("END") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * The terminal answers an END by asking for the card to be removed, with no message.
             */
            fun toRMC() = RMC()
        }

        /**
         * Same shape as the CSR payload, but the dynamic second argument is 6 rather than 3, and
         * the version copy is also off.
         */
        class VTL : EMVCommand("VTL") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 6)
        }

        /**
         * Keeps both copy flags at the base defaults and declares a single five-wide text code
         * with no required() mark.
         */
        class ECC : EMVCommand("ECC") {
            val code = text("code", 5)
        }

        class ECL : EMVCommand("ECL") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        /**
         * All three fields are required; message has second argument 6, like the messages in CPF
         * and VTF.
         */
        class FPF : EMVCommand("FPF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            /**
             * FPF requires commandFNC after hasFnc. In FPS the same pair has only hasFnc required.
             */
            val hasFnc = number("has_fnc", 1).required()
            val commandFNC = dynamic("command_fnc", 3).required()
            val message = dynamic("message", 6).required()
        }

        /**
         * The property name QRCode starts with a capital letter, but it has no JvmName annotation,
         * unlike Payload and Version.
         */
        class QRC : EMVCommand("QRC") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val QRCode = dynamic("qrcode", 3)
        }

        /**
         * receiptPrintEnabled is declared with dynamic rather than flag, so it is not read the way
         * CKE's flags are; the two receipts use second argument 4.
         */
        class CPS : EMVCommand("CPS") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val receiptPrintEnabled = dynamic("receipt_print_enabled", 3)
            val vendorReceipt = dynamic("vendor_receipt", 4)
            val customerReceipt = dynamic("customer_receipt", 4)
        }

        class FPS : EMVCommand("FPS") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            /**
             * FPS begins with a required six-digit length, so the largest value it can carry is
             * 999999.
             */
            val length = number("length", 6).required()
            val hasFnc = number("has_fnc", 1).required()
            val commandFNC = dynamic("command_fnc", 3)
            /**
             * The receipts use second argument 4, matching CPS and VTS, while commandFNC and
             * transactionId use 3.
             */
            val establishmentReceipt = dynamic("establishment_receipt", 4)
            val customerReceipt = dynamic("customer_receipt", 4)
            val transactionId = dynamic("transaction_id", 3)
        }

        /**
         * Same shape as CPF, with a dynamic message of second argument 6 and both length and
         * version copies off.
         */
        class VTF : EMVCommand("VTF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val message = dynamic("message", 6)
        }

        /**
         * Void success: carries the two receipts of the voided transaction, laid out like CPS's.
         */
        class VTS : EMVCommand("VTS") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val vendorReceipt = dynamic("vendor_receipt", 4)
            val customerReceipt = dynamic("customer_receipt", 4)
        }

        /**
         * Acknowledges a command from the server; it has no fields.
         */
        class ACK : EMVCommand("ACK")

        /**
         * Keeps both copy flags and declares only a bounded two-digit locale, which is not marked
         * required.
         */
        class GTS : EMVCommand("GTS") {
            val locale = number("locale", 2).min(0).max(99)
        }

        class TLE : EMVCommand("TLE")

        /**
         * token is required and three wide; TKN keeps the copy flags at their defaults.
         */
        class TKN : EMVCommand("TKN") {
            val token = text("token", 3).required()
        }

        /**
         * No init block, so both copy flags keep their defaults; every field except bcIgnored is
         * marked required, and the second arguments of all fields add up to 613.
         */
        class TLX : EMVCommand("TLX") {
            val position = number("position", 2).required()
            val bcSize = number("bc_size", 3).required()
            val tableId = number("table_id", 1).required()
            val acquirer = number("acquirer", 2).required()
            val registryId = number("registry_id", 2).required()
            val registeredAppProviderId = text("registered_app_provider_id", 10).required()
            val capkidx = text("capkidx", 2).required()
            val bcIgnored = text("bc_ignored", 2)
            val capkExponentSize = number("capk_exponent_size", 1).required()
            val capkExponent = text("capk_exponent", 6).required()
            val capkModulusSize = number("capk_modulus_size", 3).required()
            /**
             * The 496-wide capkModulus is paired with the three-digit capkModulusSize declared
             * just before it, and capkExponent with the one-digit capkExponentSize.
             */
            val capkModulus = text("capk_modulus", 496).required()
            val checkSumStatus = number("check_sum_status", 1).required()
            val checkSumPubKey = text("check_sum_pub_key", 40).required()
            /**
             * Declared as a number with second argument 42 and marked required, so a value must
             * still be supplied for it even though its name suggests it is unused.
             */
            val bcUnusable = number("bc_unusable", 42).required()
        }

        /**
         * Sets the version copy before the length copy, the reverse of the order in other classes;
         * both are assignments in the same init block, so the order has no effect.
         */
        class TLR : EMVCommand("TLR") {
            init {
                copyCommandVersionEnabled = false
                copyCommandLengthEnabled = false
            }

            /**
             * TLR disables both copy flags and starts with its own three-digit length, so the
             * value it can hold tops out at 999.
             */
            val length = number("length", 3).required()
            val position = number("position", 2).required()
            val bcSize = number("bc_size", 3).required()
            val tableId = number("table_id", 1).required()
            val acquirer = number("acquirer", 2).required()
            val registryId = number("registry_id", 2).required()
            /**
             * aidSize is the one TLR field before the trailing dynamic pair that is not marked
             * required(), while Aid is.
             */
            val aidSize = number("aid_size", 2)
            val aid = text("aid", 32).required()
            val applicationType = number("application_type", 2).required()
            val applicationAcqName = text("application_acq_name", 16).required()
            val emvApplicationPattern = number("emv_app_pattern", 2).required()
            val applicationVersionNumber1 = text("application_version_number_1", 4).required()
            val applicationVersionNumber2 = text("application_version_number_2", 4).required()
            val applicationVersionNumber3 = text("application_version_number_3", 4).required()
            val terminalCountryCode = number("terminal_country_code", 3).required()
            val transactionCurrencyCode = number("transaction_currency_code", 3).required()
            val transactionCurrencyExponent = number("transaction_currency_exponent", 1).required()
            val merchantIdentifier = text("merchant_identifier", 15).required()
            val merchantCategoryCode = text("merchant_category_code", 4).required()
            val terminalId = text("terminal_id", 8).required()
            val terminalCapabilities = text("terminal_capabilities", 6).required()
            val additionalTerminalCapabilities = text("additional_terminal_capabilities", 10).required()
            val terminalType = number("terminal_type", 2).required()
            val terminalActionCodeDefault = text("terminal_action_code_default", 10).required()
            val terminalActionCodeDenial = text("terminal_action_code_denial", 10).required()
            val terminalActionCodeOnline = text("terminal_action_code_online", 10).required()
            val terminalFloorLimit = text("terminal_floor_limit", 8).required()
            val transactionCategoryCode = text("transaction_category_code", 1).required()
            val contactlessAction = text("contactless_action", 1).required()
            val terminalHandlingCapacityForReferredAID = number("terminal_handling_capacity_for_referred_aid", 1).required()
            val terminalReaderCtlsTransactionLimit = text("terminal_reader_ctls_transaction_limit", 8).required()
            val terminalReaderCtlsTransactionFloorLimit = text("terminal_reader_ctls_transaction_floor_limit", 8).required()
            val terminalReaderCVMRequiredLimit = text("terminal_reader_cvm_required_limit", 8).required()
            /**
             * From here on, the field names passed to the helpers switch from snake_case to
             * camelCase, such as "payPassMagStripeApplicationVersionNumber" and "tDol"; any lookup
             * by name must match each spelling exactly.
             */
            val payPassMagStripeApplicationVersionNumber = text("payPassMagStripeApplicationVersionNumber", 4).required()
            val ctlsApplicationSelectionMethod = number("ctlsApplicationSelectionMethod", 1).required()
            val tdol = text("tDol", 40).required()
            val ddol = text("dDol", 40).required()
            val authorizationResponseCodes = text("authorizationResponseCodes", 8).required()
            val terminalActionCodeCtlsDefault = text("terminalActionCodeCtlsDefault", 10).required()
            val terminalActionCodeCtlsDenial = text("terminalActionCodeCtlsDenial", 10).required()
            val terminalActionCodeCtlsOnline = text("terminalActionCodeCtlsOnline", 10).required()
            /**
             * The two trailing dynamic fields are not marked required, unlike every fixed field
             * above them except aidSize.
             */
            val requiredEmvFlagsSize = dynamic("requiredEmvFlagsSize", 3)
            val optionalSize = dynamic("optionalSize", 3)
        }

        /**
         * acquirer is bounded to 0 through 99 and required; the bounds come before required() in
         * the chain, which also holds for every bounded field that is required.
         */
        class TLI : EMVCommand("TLI") {
            val acquirer = number("acquirer", 2)
                .min(0).max(99)
                .required()

            val timestamp = text("timestamp", 10).required()
        }

        /**
         * Passes "Payload" with a capital P as the field name, while CSR, SMS, VTL and ECL pass
         * "payload"; name-based lookups must use this spelling.
         */
        class GPN : EMVCommand("GPN") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("Payload", 3)
        }

        class GTK : EMVCommand("GTK") {
            val firstKey = number("first_key", 2).min(0).max(99)
            val secondKey = number("second_key", 2).min(0).max(99)
            /**
             * The two GTK keys are bounded but optional, while marketplace and seller are
             * required.
             */
            val marketplace = text("marketplace", 32).required()
            val seller = text("seller", 32).required()
        }

        /**
         * marketplace, seller and publishableKey use widths 32, 32 and 33, the same as in V22 CHR,
         * but here all of them are required.
         */
        class VOI : EMVCommand("VOI") {
            val marketplace = text("marketplace", 32).required()
            val seller = text("seller", 32).required()
            val publishableKey = text("publishable_key", 33).required()
            val transaction = text("transaction", 32).required()
            /**
             * Sets the pad character and direction with two separate calls, where the versioned
             * commands use a single pad(' ', Right) call with the same two values.
             */
            val identifier = text("identifier", 20)
                .padCharacter(' ')
                .padDirection(CommandAttribute.PadDirection.Right)
                .required()
        }

        /**
         * Version is binary with second argument 2, against 1 in LGN; both copy flags keep their
         * defaults.
         */
        class VIX : EMVCommand("VIX") {
            @get:JvmName("getVersion_2")
            val Version = binary("version", 2).required()
            val terminalSerialNumber = text("terminal_serial_number", 20).required()
            val document = text("document", 20).required()
            val end2EndId = text("end_2_end_id", 6).required()
        }

        /**
         * Disables only the version copy; all eight fields are optional and unbounded.
         */
        class GCR : EMVCommand("GCR") {
            init {
                copyCommandVersionEnabled = false
            }

            val acquirer = number("acquirer", 2)
            /**
             * Here AID is a two-digit number, while TLR declares aid as 32-wide text with a
             * separate aidSize.
             */
            val AID = number("aid", 2)
            val amount = number("amount", 12)
            val transactionDate = number("transaction_date", 6)
            val transactionTime = number("transaction_time", 6)
            val lastTableLoadTimestamp = number("last_table_load_timestamp", 10)
            val products = segment("products", 2, 4)
            val contactlessEnabled = number("contactless_enabled", 1)
        }

        /**
         * The fixed fields after lengthWithoutTags have second arguments that add up to 86,
         * followed by two dynamic tag fields.
         */
        class GOC : EMVCommand("GOC") {
            init {
                copyCommandLengthEnabled = false
            }

            val lengthWithoutTags = number("length_without_tags", 3)
            val newAmount = number("new_amount", 12)
            val cashback = number("cashback", 12)
            val blacklistResult = number("blacklist_result", 1)
            val onlineRequired = number("online_required", 1)
            val pinRequired = number("pin_required", 1)
            val cryptoMode = number("crypto_mode", 1)
            val masterKeyIndex = number("master_key_index", 2)
            val workingKey = text("working_key", 32)
            val riskManagement = number("risk_management", 1)
            val terminalFloorLimit = number("terminal_floor_limit", 8)
            val targetPercentage = number("target_percentage", 2)
            val thresholdValue = text("threshold_value", 8)
            val maximumTargetPercentage = number("maximum_target_percentage", 2)
            /**
             * This field stays declared between maximumTargetPercentage and requiredTagsListSize;
             * removing it would change the declaration order of the fields that follow.
             */
            val ignored = number("ignored", 3)
            val requiredTagsListSize = dynamic("required_tags_list_size", 3)
            val optionalTags = dynamic("optional_tags", 3)
        }
    }

    /**
     * Holds only the version 1 PIX; V4, V5 and V6 each declare their own PIX under the same class
     * name.
     */
    interface V1 {

        /**
         * amount must be at least 1 and, at 12 digits, can reach 999999999999; the three fixed
         * fields have second arguments that sum to 47.
         */
        class PIX : EMVCommand("PIX", 1) {
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
        }
    }

    interface V4 {

        /**
         * Extends the V1 layout with a required nine-wide clientVersion, which brings the fixed
         * second arguments to 56.
         */
        class PIX : EMVCommand("PIX", 4) {
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val clientVersion = text("client_version", 9).required()
        }
    }

    interface V5 {

        /**
         * Field for field the same as V4 PIX; only the version number passed to EMVCommand
         * differs.
         */
        class PIX : EMVCommand("PIX", 5) {
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val clientVersion = text("client_version", 9).required()
        }
    }

    interface V6 {

        /**
         * Keeps the V5 fields in the same order and then appends the three fields described below.
         */
        class PIX : EMVCommand("PIX", 6) {
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val clientVersion = text("client_version", 9).required()
            /**
             * V6 adds referenceId, hasMetadata and metadata after clientVersion. V24 and V25 SCR
             * declare the same three with the same widths, 50 and 5.
             */
            val referenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val hasMetadata = flag("has_metadata")
            val metadata = dynamic("metadata", 5)
        }
    }

    interface V20 {

        /**
         * Orders its fields like the first six of V21 SCR, but amount has no min here, so zero
         * passes.
         */
        class CHR : EMVCommand("CHR", 20) {
            val paymentType = number("payment_type", 1)
            /**
             * clamp(1, 99) bounds installments within the two-digit width and leaves 0 outside the
             * range; every CHR and SCR uses the same call.
             */
            val installments = number("installments", 2).clamp(1, 99)
            /**
             * This amount has no lower bound, unlike the later CHR in V22.
             */
            val amount = number("amount", 12).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
        }
    }

    interface V21 {

        /**
         * Passes a third constructor argument, 6, which only the SCR classes supply, and each
         * SCR's init block turns on sumCommandVersionLengthEnabled; no other class in this file
         * sets that flag.
         */
        class SCR : EMVCommand("SCR", 21, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            /**
             * The fixed fields before gorge have second arguments that add up to 358; V23 adds
             * entryMode, which brings the sum to 378.
             */
            val paymentType = number("payment_type", 1)
            val installments = number("installments", 2).clamp(1, 99)
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
            val uniqueIdentifier = text("unique_identifier", 30)
            /**
             * dwkOutput has width 256, the same width as the publicKey field declared in DWK.
             */
            val dwkOutput = text("dwk_output", 256)
            val gcrLength = number("gcr_length", 6)
            val gocLength = number("goc_length", 6)
            val clientVersion = text("client_version", 9)
            /**
             * In every SCR version the two gorge fields are declared last, and each later version
             * inserts its extra fields above them. Their sizes are carried by gcrLength and
             * gocLength, which are declared earlier as six-digit numbers.
             */
            val gcrOutput = gorge("gcr_output")
            val gocOutput = gorge("goc_output")
        }
    }

    interface V22 {

        /**
         * Extends V20 with marketplace fields and metadata; clientVersion is 15 wide here, where
         * every other clientVersion in this file is 9.
         */
        class CHR : EMVCommand("CHR", 22) {
            val paymentType = number("payment_type", 1)
            val installments = number("installments", 2).clamp(1, 99)
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
            val marketplace = text("marketplace", 32)
            val seller = text("seller", 32)
            val publishableKey = text("publishable_key", 33)
            val reference = text("reference", 50)
            val clientVersion = text("client_version", 15)
            val hasMetadata = flag("has_metadata")
            /**
             * metadata here is dynamic with width 3, while V6 PIX and V24/V25 SCR use 5. Keep the
             * width per version as it is.
             */
            val metadata = dynamic("metadata", 3)
        }
    }

    interface V23 {

        /**
         * The V21 layout plus entryMode, which is right-padded with spaces and placed just before
         * the two gorge fields.
         */
        class SCR : EMVCommand("SCR", 23, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val paymentType = number("payment_type", 1)
            val installments = number("installments", 2).clamp(1, 99)
            val amount = number("amount", 12).min(1).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
            val uniqueIdentifier = text("unique_identifier", 30)
            val dwkOutput = text("dwk_output", 256)
            val gcrLength = number("gcr_length", 6)
            val gocLength = number("goc_length", 6)
            val clientVersion = text("client_version", 9)
            val entryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val gcrOutput = gorge("gcr_output")
            val gocOutput = gorge("goc_output")
        }
    }

    interface V24 {

        /**
         * The V23 layout plus referenceId, hasMetadata and metadata, all inserted after entryMode
         * and before the two gorge fields.
         */
        class SCR : EMVCommand("SCR", 24, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val paymentType = number("payment_type", 1)
            val installments = number("installments", 2).clamp(1, 99)
            /**
             * V24 lowers the amount bound to 0, so a zero amount passes here, while the V21 to V23
             * SCR and V22 CHR require at least 1. V25 keeps min(0).
             */
            val amount = number("amount", 12).min(0).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
            val uniqueIdentifier = text("unique_identifier", 30)
            val dwkOutput = text("dwk_output", 256)
            val gcrLength = number("gcr_length", 6)
            val gocLength = number("goc_length", 6)
            val clientVersion = text("client_version", 9)
            val entryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val referenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val hasMetadata = flag("has_metadata")
            val metadata = dynamic("metadata", 5)
            val gcrOutput = gorge("gcr_output")
            val gocOutput = gorge("goc_output")
        }
    }

    interface V25 {

        /**
         * Field for field the same as V24 SCR, with the same min(0) amount; only the version
         * number passed to EMVCommand differs.
         */
        class SCR : EMVCommand("SCR", 25, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val paymentType = number("payment_type", 1)
            val installments = number("installments", 2).clamp(1, 99)
            val amount = number("amount", 12).min(0).required()
            val serialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val timestamp = text("timestamp", 15).required()
            val responseMode = number("response_mode", 1)
            val uniqueIdentifier = text("unique_identifier", 30)
            val dwkOutput = text("dwk_output", 256)
            val gcrLength = number("gcr_length", 6)
            val gocLength = number("goc_length", 6)
            val clientVersion = text("client_version", 9)
            val entryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val referenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val hasMetadata = flag("has_metadata")
            val metadata = dynamic("metadata", 5)
            val gcrOutput = gorge("gcr_output")
            val gocOutput = gorge("goc_output")
        }
    }
}
