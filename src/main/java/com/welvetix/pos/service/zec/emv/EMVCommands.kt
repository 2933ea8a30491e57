package com.welvetix.pos.service.zec.emv

/**
 * Namespace for the command classes. Shared holds commands built with a name only. Each V<n>
 * interface holds commands that pass n as the version to EMVCommand.
 */
interface EMVCommands {

    interface Shared {

        /**
         * The init block sits above the fields. Kotlin runs init blocks and property initializers
         * top to bottom, so the copy flags are already set when the field builders below run.
         * Every command that changes these flags keeps this order.
         */
        class CSR : EMVCommand("CSR") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * A property named Payload compiles to a JVM getter getPayload(). This JvmName gives
             * it a different name so it cannot clash with any other getPayload() on the class.
             * Every Payload property in this file repeats the annotation.
             */
            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        class VOL : EMVCommand("VOL")

        class REP : EMVCommand("REP")

        class LGN : EMVCommand("LGN") {
            /**
             * Same reason for Version, whose default JVM getter would be getVersion(). VIX repeats
             * this.
             */
            @get:JvmName("getVersion_2")
            val Version = binary("version", 1).required()
            val TerminalSerialNumber = text("terminal_serial_number", 20).required()
        }

        class DWK : EMVCommand("DWK") {
            /**
             * A one-digit field limited to 0 through 3, narrower than its width allows.
             */
            val EncryptionMode = number("encryption_mode", 1).min(0).max(3)
            val PublicKey = text("public_key", 256).required()
            val PublicKeyExponent = text("public_key_exponent", 6).required()
        }

        class GIN : EMVCommand("GIN") {
            /**
             * Two digits hold 0 through 99, so these bounds span the whole width. The same holds
             * for GTS Locale, TLI Acquirer and the GTK keys.
             */
            val Type = number("type", 2).min(0).max(99)
        }

        class OPN : EMVCommand("OPN") {
            val SerialPort = number("serial_port", 2).range(0, 99)
        }

        class LOP : EMVCommand("LOP") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * Each product segment comes right after its own three-digit length field, with credit
             * before debit. Moving either pair changes the order in which the builders run.
             */
            val CreditProductsLength = number("credit_products_length", 3)
            val CreditProducts = segment("credit_products", 2, 4)
            val DebitProductsLength = number("debit_products_length", 3)
            val DebitProducts = segment("debit_products", 2, 4)
        }

        class GDU : EMVCommand("GDU") {
            val CryptographyMode = number("cryptography_mode", 1)
            val keySlot = number("key_slot", 2)
        }

        /**
         * Command string is "PPC" while the class is PPComp_Status. This is the only command that
         * turns off all three copy flags. Data is required; Code is not.
         */
        class PPComp_Status : EMVCommand("PPC") {
            init {
                copyCommandNameEnabled = false
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Code = binary("status", 1)
            /**
             * Data takes whatever follows Code through raw(), with no declared width.
             */
            val Data = raw("data").required()
        }

        class SMS : EMVCommand("SMS") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        class DSP : EMVCommand("DSP") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("display_terminal_message", 3)
        }

        class DSA : EMVCommand("DSA") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("display_application_message", 3)
        }

        class DSB : EMVCommand("DSB") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("message", 3)
            val MessageType = number("message_type", 1)
            val Comment = dynamic("comment", 3)
        }

        class CLO : EMVCommand("CLO") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("message", 3)
        }

        class CKE : EMVCommand("CKE") {
            init {
                copyCommandVersionEnabled = false
            }

            /**
             * CKE keeps the copied length and disables only the version copy. It carries four
             * flags in this order.
             */
            val KeyboardEnabled = flag("key_board_enabled")
            val MagneticStriCardpEnabled = flag("magnetic_strip_card_enabled")
            val ChipCardpEnabled = flag("chip_card_enabled")
            val ContactlessEnabled = flag("contactless_enabled")
        }

        class CPF : EMVCommand("CPF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("message", 6)
        }

        class RMC : EMVCommand("RMC") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("message", 3)
        }

        class FNC : EMVCommand("FNC") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * FNC turns off the copied length and starts with its own three-digit FncLength, which
             * caps that value at 999.
             */
            val FncLength = number("fnc_length", 3)
            val HostStatus = number("host_status", 1)
            val IssuerType = number("issuer_type", 1)
            val AuthorizationCode = text("authorization_code", 2)
            val TLVData = segment("tlv_data", 3, 2)
            val AcquireData = dynamic("acquire_data", 3)
            val TagData = dynamic("tag_data", 3)
        }

        class END : EMVCommand("END") {
            init {
                copyCommandLengthEnabled = false
            }
        }

        class VTL : EMVCommand("VTL") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 6)
        }

        class ECC : EMVCommand("ECC") {
            val Code = text("code", 5)
        }

        class ECL : EMVCommand("ECL") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("payload", 3)
        }

        class FPF : EMVCommand("FPF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            /**
             * FPF requires CommandFNC after HasFnc. In FPS the same pair has only HasFnc required.
             */
            val HasFnc = number("has_fnc", 1).required()
            val CommandFNC = dynamic("command_fnc", 3).required()
            val Message = dynamic("message", 6).required()
        }

        class QRC : EMVCommand("QRC") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val QRCode = dynamic("qrcode", 3)
        }

        class CPS : EMVCommand("CPS") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val ReceiptPrintEnabled = dynamic("receipt_print_enabled", 3)
            val VendorReceipt = dynamic("vendor_receipt", 4)
            val CustomerReceipt = dynamic("customer_receipt", 4)
        }

        class FPS : EMVCommand("FPS") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            /**
             * FPS begins with a required six-digit Length, so the largest value it can carry is
             * 999999.
             */
            val Length = number("length", 6).required()
            val HasFnc = number("has_fnc", 1).required()
            val CommandFNC = dynamic("command_fnc", 3)
            val EstablishmentReceipt = dynamic("establishment_receipt", 4)
            val CustomerReceipt = dynamic("customer_receipt", 4)
            val TransactionId = dynamic("transaction_id", 3)
        }

        class VTF : EMVCommand("VTF") {
            init {
                copyCommandLengthEnabled = false
                copyCommandVersionEnabled = false
            }

            val Message = dynamic("message", 6)
        }

        class GTS : EMVCommand("GTS") {
            val Locale = number("locale", 2).min(0).max(99)
        }

        class TLE : EMVCommand("TLE")

        class TKN : EMVCommand("TKN") {
            val Token = text("token", 3).required()
        }

        class TLX : EMVCommand("TLX") {
            val Position = number("position", 2).required()
            val BcSize = number("bc_size", 3).required()
            val TableId = number("table_id", 1).required()
            val Acquirer = number("acquirer", 2).required()
            val RegistryId = number("registry_id", 2).required()
            val RegisteredAppProviderId = text("registered_app_provider_id", 10).required()
            val Capkidx = text("capkidx", 2).required()
            /**
             * The only TLX field without required().
             */
            val bcIgnored = text("bc_ignored", 2)
            val CapkExponentSize = number("capk_exponent_size", 1).required()
            val CapkExponent = text("capk_exponent", 6).required()
            val CapkModulusSize = number("capk_modulus_size", 3).required()
            val CapkModulus = text("capk_modulus", 496).required()
            val CheckSumStatus = number("check_sum_status", 1).required()
            val CheckSumPubKey = text("check_sum_pub_key", 40).required()
            val BcUnusable = number("bc_unusable", 42).required()
        }

        class TLR : EMVCommand("TLR") {
            init {
                copyCommandVersionEnabled = false
                copyCommandLengthEnabled = false
            }

            /**
             * TLR disables both copy flags and starts with its own three-digit Length, so the
             * value it can hold tops out at 999.
             */
            val Length = number("length", 3).required()
            val Position = number("position", 2).required()
            val BcSize = number("bc_size", 3).required()
            val TableId = number("table_id", 1).required()
            val Acquirer = number("acquirer", 2).required()
            val RegistryId = number("registry_id", 2).required()
            /**
             * AidSize is the one TLR field before the trailing dynamic pair that is not marked
             * required(), while Aid is.
             */
            val AidSize = number("aid_size", 2)
            val Aid = text("aid", 32).required()
            val ApplicationType = number("application_type", 2).required()
            val ApplicationAcqName = text("application_acq_name", 16).required()
            val EmvApplicationPattern = number("emv_app_pattern", 2).required()
            val ApplicationVersionNumber1 = text("application_version_number_1", 4).required()
            val ApplicationVersionNumber2 = text("application_version_number_2", 4).required()
            val ApplicationVersionNumber3 = text("application_version_number_3", 4).required()
            val TerminalCountryCode = number("terminal_country_code", 3).required()
            val TransactionCurrencyCode = number("transaction_currency_code", 3).required()
            val TransactionCurrencyExponent = number("transaction_currency_exponent", 1).required()
            val MerchantIdentifier = text("merchant_identifier", 15).required()
            val MerchantCategoryCode = text("merchant_category_code", 4).required()
            val TerminalId = text("terminal_id", 8).required()
            val TerminalCapabilities = text("terminal_capabilities", 6).required()
            val AdditionalTerminalCapabilities = text("additional_terminal_capabilities", 10).required()
            val TerminalType = number("terminal_type", 2).required()
            val TerminalActionCodeDefault = text("terminal_action_code_default", 10).required()
            val TerminalActionCodeDenial = text("terminal_action_code_denial", 10).required()
            val TerminalActionCodeOnline = text("terminal_action_code_online", 10).required()
            val TerminalFloorLimit = text("terminal_floor_limit", 8).required()
            val TransactionCategoryCode = text("transaction_category_code", 1).required()
            val ContactlessAction = text("contactless_action", 1).required()
            val TerminalHandlingCapacityForReferredAID = number("terminal_handling_capacity_for_referred_aid", 1).required()
            val TerminalReaderCtlsTransactionLimit = text("terminal_reader_ctls_transaction_limit", 8).required()
            val TerminalReaderCtlsTransactionFloorLimit = text("terminal_reader_ctls_transaction_floor_limit", 8).required()
            val TerminalReaderCVMRequiredLimit = text("terminal_reader_cvm_required_limit", 8).required()
            val PayPassMagStripeApplicationVersionNumber = text("payPassMagStripeApplicationVersionNumber", 4).required()
            val CtlsApplicationSelectionMethod = number("ctlsApplicationSelectionMethod", 1).required()
            val Tdol = text("tDol", 40).required()
            val Ddol = text("dDol", 40).required()
            val AuthorizationResponseCodes = text("authorizationResponseCodes", 8).required()
            val TerminalActionCodeCtlsDefault = text("terminalActionCodeCtlsDefault", 10).required()
            val TerminalActionCodeCtlsDenial = text("terminalActionCodeCtlsDenial", 10).required()
            val TerminalActionCodeCtlsOnline = text("terminalActionCodeCtlsOnline", 10).required()
            /**
             * TLR ends with these two dynamic fields, the same way GOC ends with its two tag
             * lists.
             */
            val RequiredEmvFlagsSize = dynamic("requiredEmvFlagsSize", 3)
            val OptionalSize = dynamic("optionalSize", 3)
        }

        class TLI : EMVCommand("TLI") {
            val Acquirer = number("acquirer", 2)
                .min(0).max(99)
                .required()

            val Timestamp = text("timestamp", 10).required()
        }

        class GPN : EMVCommand("GPN") {
            init {
                copyCommandLengthEnabled = false
            }

            @get:JvmName("getPayload_2")
            val Payload = dynamic("Payload", 3)
        }

        class GTK : EMVCommand("GTK") {
            val FirstKey = number("first_key", 2).min(0).max(99)
            val SecondKey = number("second_key", 2).min(0).max(99)
            /**
             * The two GTK keys are bounded but optional, while Marketplace and Seller are
             * required.
             */
            val Marketplace = text("marketplace", 32).required()
            val Seller = text("seller", 32).required()
        }

        class VOI : EMVCommand("VOI") {
            val Marketplace = text("marketplace", 32).required()
            val Seller = text("seller", 32).required()
            val PublishableKey = text("publishable_key", 33).required()
            val Transaction = text("transaction", 32).required()
            /**
             * Uses the separate padCharacter and padDirection calls instead of the pad(' ', Right)
             * form used in the versioned commands.
             */
            val Identifier = text("identifier", 20)
                .padCharacter(' ')
                .padDirection(CommandAttribute.PadDirection.Right)
                .required()
        }

        class VIX : EMVCommand("VIX") {
            @get:JvmName("getVersion_2")
            val Version = binary("version", 2).required()
            val TerminalSerialNumber = text("terminal_serial_number", 20).required()
            val Document = text("terminal_serial_number", 20).required()
            val End2EndId = text("end_2_end_id", 6).required()
        }

        class GCR : EMVCommand("GCR") {
            init {
                copyCommandVersionEnabled = false
            }

            val Acquirer = number("acquirer", 2)
            val AID = number("aid", 2)
            /**
             * Amount is a twelve-digit number here with no bounds, unlike the min(1) used on the
             * versioned payment commands.
             */
            val Amount = number("amount", 12)
            val TransactionDate = number("transaction_date", 6)
            val TransactionTime = number("transaction_time", 6)
            val LastTableLoadTimestamp = number("last_table_load_timestamp", 10)
            val Products = segment("products", 2, 4)
            val ContactlessEnabled = number("contactless_enabled", 1)
        }

        class GOC : EMVCommand("GOC") {
            init {
                copyCommandLengthEnabled = false
            }

            /**
             * Like FNC and TLR, GOC turns off the copied length and begins with a three-digit
             * length field.
             */
            val LengthWithoutTags = number("length_without_tags", 3)
            val NewAmount = number("new_amount", 12)
            val Cashback = number("cashback", 12)
            val BlacklistResult = number("blacklist_result", 1)
            val OnlineRequired = number("online_required", 1)
            val PinRequired = number("pin_required", 1)
            val CryptoMode = number("crypto_mode", 1)
            val MasterKeyIndex = number("master_key_index", 2)
            val WorkingKey = text("working_key", 32)
            val RiskManagement = number("risk_management", 1)
            val TerminalFloorLimit = number("terminal_floor_limit", 8)
            val TargetPercentage = number("target_percentage", 2)
            val ThresholdValue = text("threshold_value", 8)
            val MaximumTargetPercentage = number("maximum_target_percentage", 2)
            val Ignored = number("ignored", 3)
            val RequiredTagsListSize = dynamic("required_tags_list_size", 3)
            val OptionalTags = dynamic("optional_tags", 3)
        }
    }

    interface V1 {

        /**
         * The version passed to EMVCommand matches the number of the enclosing V interface; keep
         * the two in step when adding a version.
         */
        class PIX : EMVCommand("PIX", 1) {
            /**
             * Twelve digits hold amounts up to 999999999999, and min(1) rejects 0. Every PIX
             * version keeps the same rule.
             */
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
        }
    }

    interface V4 {

        /**
         * Declares the same fields as V5 PIX; the two differ only in the version passed to
         * EMVCommand.
         */
        class PIX : EMVCommand("PIX", 4) {
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ClientVersion = text("client_version", 9).required()
        }
    }

    interface V5 {

        class PIX : EMVCommand("PIX", 5) {
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ClientVersion = text("client_version", 9).required()
        }
    }

    interface V6 {

        class PIX : EMVCommand("PIX", 6) {
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ClientVersion = text("client_version", 9).required()
            /**
             * V6 adds ReferenceId, HasMetadata and Metadata after ClientVersion. V24 and V25 SCR
             * declare the same three with the same widths, 50 and 5.
             */
            val ReferenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val HasMetadata = flag("has_metadata")
            val Metadata = dynamic("metadata", 5)
        }
    }

    interface V20 {

        class CHR : EMVCommand("CHR", 20) {
            val PaymentType = number("payment_type", 1)
            /**
             * The bounds 1 and 99 fit the two-digit width and exclude 0 installments. Every CHR
             * and SCR version uses the same clamp.
             */
            val Installments = number("installments", 2).clamp(1, 99)
            /**
             * This Amount has no lower bound, unlike the later CHR in V22.
             */
            val Amount = number("amount", 12).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
        }
    }

    interface V21 {

        /**
         * Among these commands, only SCR is built with a third constructor argument and only SCR
         * sets sumCommandVersionLengthEnabled. Versions 21 through 25 all repeat both, so a new
         * SCR version should keep them.
         */
        class SCR : EMVCommand("SCR", 21, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val PaymentType = number("payment_type", 1)
            val Installments = number("installments", 2).clamp(1, 99)
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
            val UniqueIdentifier = text("unique_identifier", 30)
            val DwkOutput = text("dwk_output", 256)
            val GcrLength = number("gcr_length", 6)
            val GocLength = number("goc_length", 6)
            val ClientVersion = text("client_version", 9)
            /**
             * In every SCR version the two gorge fields are declared last, and each later version
             * inserts its extra fields above them. Their sizes are carried by GcrLength and
             * GocLength, which are declared earlier as six-digit numbers.
             */
            val GcrOutput = gorge("gcr_output")
            val GocOutput = gorge("goc_output")
        }
    }

    interface V22 {

        class CHR : EMVCommand("CHR", 22) {
            val PaymentType = number("payment_type", 1)
            val Installments = number("installments", 2).clamp(1, 99)
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
            val Marketplace = text("marketplace", 32)
            val Seller = text("marketplace", 32)
            val PublishableKey = text("publishable_key", 33)
            val Reference = text("reference", 50)
            val ClientVersion = text("client_version", 15)
            val HasMetadata = flag("has_metadata")
            /**
             * Metadata here is dynamic with width 3, while V6 PIX and V24/V25 SCR use 5. Keep the
             * width per version as it is.
             */
            val Metadata = dynamic("metadata", 3)
        }
    }

    interface V23 {

        class SCR : EMVCommand("SCR", 23, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val PaymentType = number("payment_type", 1)
            val Installments = number("installments", 2).clamp(1, 99)
            val Amount = number("amount", 12).min(1).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
            val UniqueIdentifier = text("unique_identifier", 30)
            val DwkOutput = text("dwk_output", 256)
            val GcrLength = number("gcr_length", 6)
            val GocLength = number("goc_length", 6)
            val ClientVersion = text("client_version", 9)
            val EntryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val GcrOutput = gorge("gcr_output")
            val GocOutput = gorge("goc_output")
        }
    }

    interface V24 {

        class SCR : EMVCommand("SCR", 24, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val PaymentType = number("payment_type", 1)
            val Installments = number("installments", 2).clamp(1, 99)
            /**
             * V24 lowers the Amount bound to 0, so a zero amount passes here, while the V21 to V23
             * SCR and V22 CHR require at least 1. V25 keeps min(0).
             */
            val Amount = number("amount", 12).min(0).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
            val UniqueIdentifier = text("unique_identifier", 30)
            val DwkOutput = text("dwk_output", 256)
            val GcrLength = number("gcr_length", 6)
            val GocLength = number("goc_length", 6)
            val ClientVersion = text("client_version", 9)
            val EntryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val ReferenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val HasMetadata = flag("has_metadata")
            val Metadata = dynamic("metadata", 5)
            val GcrOutput = gorge("gcr_output")
            val GocOutput = gorge("goc_output")
        }
    }

    interface V25 {

        class SCR : EMVCommand("SCR", 25, 6) {
            init {
                sumCommandVersionLengthEnabled = true
            }

            val PaymentType = number("payment_type", 1)
            val Installments = number("installments", 2).clamp(1, 99)
            val Amount = number("amount", 12).min(0).required()
            val SerialNumber = text("serial_number", 20).required()
                .pad(' ', CommandAttribute.PadDirection.Right)
            val Timestamp = text("timestamp", 15).required()
            val ResponseMode = number("response_mode", 1)
            val UniqueIdentifier = text("unique_identifier", 30)
            val DwkOutput = text("dwk_output", 256)
            val GcrLength = number("gcr_length", 6)
            val GocLength = number("goc_length", 6)
            val ClientVersion = text("client_version", 9)
            val EntryMode = text("entry_mode", 20)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val ReferenceId = text("reference_id", 50)
                .pad(' ', CommandAttribute.PadDirection.Right)
            val HasMetadata = flag("has_metadata")
            val Metadata = dynamic("metadata", 5)
            val GcrOutput = gorge("gcr_output")
            val GocOutput = gorge("goc_output")
        }
    }
}
