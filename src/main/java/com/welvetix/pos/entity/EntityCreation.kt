package com.welvetix.pos.entity

/**
 * Objeto de contendo a estrutura de dados da tabela TRANSACTION do banco de dados.
 *
 * @param id - identificador de cada transação realizada no banco de dados.
 * @param value - valor da transação.
 * @param paymentType - tipo de pagamento referente a transação.
 * @param installments - parcelamento do pagamento.
 * @param documentType - identificador do documento referente a transação.
 * @param brand - bandeira do pagamento via cartão.
 * @param acquiring - adquirente da transação.
 * @param pan - número do cartão do cliente.
 * @param auto - número da autorização da transação.
 * @param address - endereço do estabelecimento.
 * @param document - documento do estabelecimento
 * @param nsu - nsu da transação.
 * @param sellerName - nome do vendedor.
 * @param date - data da transação.
 * @param hour - hora da transação.
 * @param cv - cartão verificador da transação.
 * @param arqc - autorização da transação.
 * @param aid - identificador do aplicativo.
 * @param status - status atual da transação.
 * @param customerReceipt - comprovante da transação, parte cliente.
 * @param sellerReceipt - comprovante da transação, parte vendedor.
 * @param approvalMessage - mensagem de aprovação da transação.
 * @param aidLabel - aid da transação.
 * @param transactionId - id da transação.
 * @param serialNumber - número de série único de dispositivo PDV.
 * @param canceledDate - data do cancelamento da transação.
 * @param canceledHour - hora do cancelamento da transação.
 * @param receiptId - id do comprovante.
 * @param pixId - id do pix.
 * */
object EntityCreation {

    // language=SQLite
    const val TRANSACTION = "CREATE TABLE IF NOT EXISTS " +
            "posTransaction " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, " +
            "value INTEGER DEFAULT NULL, " +
            "paymentType INTEGER DEFAULT NULL, " +
            "installments INTEGER DEFAULT NULL, " +
            "documentType TEXT DEFAULT NULL, " +
            "brand TEXT DEFAULT NULL, " +
            "acquiring TEXT DEFAULT NULL, " +
            "pan TEXT DEFAULT NULL, " +
            "auto TEXT DEFAULT NULL, " +
            "address TEXT DEFAULT NULL, " +
            "document TEXT DEFAULT NULL, " +
            "nsu TEXT DEFAULT NULL, " +
            "sellerName TEXT DEFAULT NULL, " +
            "date TEXT DEFAULT NULL, " +
            "hour TEXT DEFAULT NULL, " +
            "cv TEXT DEFAULT NULL, " +
            "arqc TEXT DEFAULT NULL, " +
            "aid TEXT DEFAULT NULL, " +
            "status TEXT DEFAULT NULL, " +
            "customerReceipt TEXT DEFAULT NULL, " +
            "sellerReceipt TEXT DEFAULT NULL, " +
            "approvalMessage TEXT DEFAULT NULL, " +
            "aidLabel TEXT DEFAULT NULL, " +
            "transactionId TEXT DEFAULT NULL, " +
            "serialNumber TEXT DEFAULT NULL, " +
            "canceledDate TEXT DEFAULT NULL, " +
            "canceledHour TEXT DEFAULT NULL, " +
            "receiptId TEXT DEFAULT NULL, " +
            "pixId TEXT DEFAULT NULL, " +
            "cardFingerprint TEXT DEFAULT NULL);"

    /**
     * Objeto de contendo a estrutura de dados da tabela UNSUCCESSFUL TRANSACTION do banco de dados.
     *
     * @param id - identificador da transação não concluida no banco de dados.
     * @param date - data da transação.
     * @param hour - hora da transação.
     * @param status - status atual da transação.
     * @param cause - causa da não concluisão da transação.
     * */

    // language=SQLite
    const val UNSUCCESSFUL_TRANSACTION = "CREATE TABLE IF NOT EXISTS " +
            "posUnsuccessfulTransaction " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, " +
            "value INTEGER DEFAULT NULL, " +
            "paymentType INTEGER DEFAULT NULL, " +
            "installments INTEGER DEFAULT NULL, " +
            "date TEXT DEFAULT NULL, " +
            "hour TEXT DEFAULT NULL," +
            "status TEXT DEFAULT NULL, " +
            "cause TEXT DEFAULT NULL, " +
            "serialNumber TEXT DEFAULT NULL);"

    /**
     * Objeto de contendo a estrutura de dados da tabela CLOSED SHIFTS do banco de dados.
     *
     * @param id - identificador do turno fechado no banco de dados.
     * @param value - valor do turno fechado.
     * @param paymentType - tipo de pagamento referente a transação.
     * @param installmentPayment - parcelamento do pagamento.
     * @param brand - bandeira do pagamento via cartão.
     * @param date - data da transação.
     * @param hour - hora da transação.
     * @param shiftId - id do turno fechado referente na tabela de turnos fechados.
     * @param status - status atual da transação.
     * @param shiftClosingDateAndTime - data e hora do fechamento do turno.
     * @param shiftClosingFromDateAndTime - data e hora desde o fechamento do turno.
     * @param serialNumber - número de série único de dispositivo PDV.
     * */
    // language=SQLite
    const val CLOSED_SHIFTS = "CREATE TABLE IF NOT EXISTS " +
            "posClosedShifts " +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT DEFAULT NULL, " +
            "value INTEGER DEFAULT NULL, " +
            "paymentType INTEGER DEFAULT NULL, " +
            "installmentPayment DEFAULT NULL, " +
            "brand TEXT DEFAULT NULL, " +
            "date TEXT DEFAULT NULL, " +
            "hour TEXT DEFAULT NULL, " +
            "status TEXT DEFAULT NULL, " +
            "shiftId INTEGER DEFAULT NULL, " +
            "shiftClosingDateAndTime TEXT DEFAULT NULL, " +
            "shiftClosingFromDateAndTime TEXT DEFAULT NULL, " +
            "serialNumber TEXT DEFAULT NULL);"

    // language=SQLite
    const val DWK = "CREATE TABLE IF NOT EXISTS " +
            "DWKEntity (" +
            "id TEXT PRIMARY KEY NOT NULL, " +
            "encryptionMode INTEGER NOT NULL, " +
            "publicKey TEXT NOT NULL, " +
            "publicKeyExponent TEXT NOT NULL" +
            ");"

    /**
     * @param id - id da entidade
     * @param creditProducts - lista de produtos usados em créditos
     * @param creditProductsLength - tamanho da lista de produtos em crédito
     * @param debitProducts - lista de produtos usados em débitos
     * @param debitProductsLength - tamanho da lista de produtos de débito
     * */

    // language=SQLite
    const val LOP = "CREATE TABLE IF NOT EXISTS " +
            "LOPEntity (" +
            "id TEXT PRIMARY KEY NOT NULL, " +
            "creditProducts TEXT NOT NULL, " +
            "creditProductsLength INTEGER NOT NULL, " +
            "debitProducts TEXT NOT NULL, " +
            "debitProductsLength INTEGER NOT NULL" +
            ");"

    // language=SQLite
    const val TLR = "CREATE TABLE IF NOT EXISTS " +
            "TLREntity (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "position INTEGER NOT NULL, " +
            "bcSize INTEGER NOT NULL, " +
            "tableId INTEGER NOT NULL, " +
            "acquirer INTEGER NOT NULL, " +
            "registryId INTEGER NOT NULL, " +
            "aidSize INTEGER NOT NULL, " +
            "aid TEXT NOT NULL, " +
            "applicationType INTEGER NOT NULL, " +
            "applicationAcqName TEXT NOT NULL, " +
            "emvApplicationPattern INTEGER NOT NULL, " +
            "applicationVersionNumber1 TEXT NOT NULL, " +
            "applicationVersionNumber2 TEXT NOT NULL, " +
            "applicationVersionNumber3 TEXT NOT NULL, " +
            "terminalCountryCode INTEGER NOT NULL, " +
            "transactionCurrencyCode INTEGER NOT NULL, " +
            "transactionCurrencyExponent INTEGER NOT NULL, " +
            "merchantIdentifier TEXT NOT NULL, " +
            "merchantCategoryCode TEXT NOT NULL, " +
            "terminalId TEXT NOT NULL, " +
            "terminalCapabilities TEXT NOT NULL, " +
            "additionalTerminalCapabilities TEXT NOT NULL, " +
            "terminalType INTEGER NOT NULL, " +
            "terminalActionCodeDefault TEXT NOT NULL, " +
            "terminalActionCodeDenial TEXT NOT NULL, " +
            "terminalActionCodeOnline TEXT NOT NULL, " +
            "terminalFloorLimit TEXT NOT NULL, " +
            "transactionCategoryCode TEXT NOT NULL, " +
            "contactlessAction TEXT NOT NULL, " +
            "terminalHandlingCapacityForReferredAID INTEGER NOT NULL, " +
            "terminalReaderCtlsTransactionLimit TEXT NOT NULL, " +
            "terminalReaderCtlsTransactionFloorLimit TEXT NOT NULL, " +
            "terminalReaderCVMRequiredLimit TEXT NOT NULL, " +
            "payPassMagStripeApplicationVersionNumber TEXT NOT NULL, " +
            "ctlsApplicationSelectionMethod INTEGER NOT NULL, " +
            "tDol TEXT NOT NULL, " +
            "dDol TEXT NOT NULL, " +
            "authorizationResponseCodes TEXT NOT NULL, " +
            "terminalActionCodeCtlsDefault TEXT NOT NULL, " +
            "terminalActionCodeCtlsDenial TEXT NOT NULL, " +
            "terminalActionCodeCtlsOnline TEXT NOT NULL, " +
            "RequiredEmvFlags TEXT NOT NULL, " +
            "optionalEmvFlags TEXT NOT NULL, " +
            "serialNumber TEXT NOT NULL, " +
            "realAcquirer INTEGER NOT NULL" +
            ");"
}
