/*
 * Maps each PinPadError to an ErrorMessage holding two Portuguese texts: appError, which mostly
 * ends with the error's code, and mPOSError, an upper-case text without accents. Errors listed
 * together in one branch share a message. An unnamed else branch covers any error not listed and
 * pads the code to at least two digits, so its mPOSError stays 32 characters long. For example,
 * code 5 becomes "05", while a three-digit code makes that text 33 characters.
 */
package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadError

fun getErrorMessage(pinPadError: PinPadError): ErrorMessage = when (pinPadError) {
    // Most mPOSError texts are 32 characters made of two space-padded 16-character halves, here "
    // OPERACAO     " and "   CANCELADA    "; CANCEL is the only branch whose appError carries no
    // code.
    PinPadError.CANCEL -> ErrorMessage(
        appError = "Operação cancelada",
        mPOSError = "   OPERACAO        CANCELADA    "
    )

    // These 20 errors share one generic text in which only the code changes, so this mPOSError
    // grows with the number of digits in the code instead of holding 32 characters.
    PinPadError.INVALID_CALL,
    PinPadError.INVALID_PARAMETER,
    PinPadError.TIMEOUT,
    PinPadError.ALREADY_OPEN,
    PinPadError.NOT_OPEN,
    PinPadError.EXECUTION,
    PinPadError.INVALID_MODEL,
    PinPadError.NOT_FOUND_FUNCTION,
    PinPadError.REQUIRED_PARAMETER,
    PinPadError.TABLE_RECORD,
    PinPadError.NOT_FOUND_APPLICATION,
    PinPadError.INVALID_SERIAL_PORT,
    PinPadError.COMMUNICATION,
    PinPadError.UNKNOWN_STATUS,
    PinPadError.INVALID_RESPONSE_FORMAT,
    PinPadError.COMMUNICATION_TIMEOUT,
    PinPadError.INTERNAL,
    PinPadError.PIN,
    PinPadError.RSP_OVERFL,
    PinPadError.ERR_MAX_ID -> ErrorMessage(
        appError = "Erro pinpad - ${pinPadError.code}",
        mPOSError = " ERRO PINPAD - ${pinPadError.code} "
    )

    // From here on, every named branch gives an mPOSError that leaves out the code and carries
    // only the fixed message.
    PinPadError.TABLE_EXPIRED -> ErrorMessage(
        appError = "Tabelas expiradas - ${pinPadError.code}",
        mPOSError = "     TABELAS        EXPIRADAS   "
    )

    PinPadError.MAGNETIC_CARD_READING -> ErrorMessage(
        appError = "Erro de leitura, tente novamente - ${pinPadError.code}",
        mPOSError = " ERRO DE LEITURA TENTE NOVAMENTE"
    )

    PinPadError.NOT_FOUND_CARD -> ErrorMessage(
        appError = "Cartão removido - ${pinPadError.code}",
        mPOSError = "     CARTAO         REMOVIDO    "
    )

    PinPadError.PIN_BUSY -> ErrorMessage(
        appError = "Pinpad ocupado, tente novamente - ${pinPadError.code}",
        mPOSError = " PINPAD OCUPADO TENTE NOVAMENTE "
    )

    // GENERIC is reported with the same SAM-module text as NOT_FOUND_SAM and INVALID_SAM.
    PinPadError.GENERIC,
    PinPadError.NOT_FOUND_SAM,
    PinPadError.INVALID_SAM -> ErrorMessage(
        appError = "Probl.mod.SAM - ${pinPadError.code}",
        mPOSError = " PROBL MOD SAM                  "
    )

    PinPadError.DUMB_CARD,
    PinPadError.CARD_CHIP_ERROR -> ErrorMessage(
        appError = "Cartão com erro ou mal inserido - ${pinPadError.code}",
        mPOSError = " CARTAO COM ERRO OU MAL INSERIDO"
    )

    // This text, like those for the INVALID_CARD group and the CARD_BLOCKED pair, is only 16
    // characters long, a single half.
    PinPadError.CARD_EXPIRED -> ErrorMessage(
        appError = "Cartão vencido - ${pinPadError.code}",
        mPOSError = " CARTAO VENCIDO "
    )

    PinPadError.CARD_INVALID_DATA -> ErrorMessage(
        appError = "Cartão invalidado - ${pinPadError.code}",
        mPOSError = "     CARTAO        INVALIDADO   "
    )

    // This one asks the customer to swipe the card ("passe o cartão") instead.
    PinPadError.NOT_FOUND_CARD_APPLICATION -> ErrorMessage(
        appError = "Modo inválido, passe o cartão - ${pinPadError.code}",
        mPOSError = " MODO INVALIDO   PASSE O CARTAO "
    )

    PinPadError.CARD_APPLICATION_NOT_AUTHORIZED -> ErrorMessage(
        appError = "Cartão não aceito - ${pinPadError.code}",
        mPOSError = "     CARTAO        NAO ACEITO   "
    )

    PinPadError.NFC_COMMUNICATION -> ErrorMessage(
        appError = "Erro de comunicação com o cartão - ${pinPadError.code}",
        mPOSError = "ERRO COMUNICACAO  COM O CARTAO  "
    )

    // FALLBACK and these card-data failures all produce the same "Cartão inválido" message.
    PinPadError.INVALID_CARD,
    PinPadError.CARD_NOT_AUTHORIZED,
    PinPadError.CARD_INVALID_STRUCT,
    PinPadError.CARD_PROBLEMS,
    PinPadError.CARD_INV_DATA,
    PinPadError.FALLBACK -> ErrorMessage(
        appError = "Cartão inválido - ${pinPadError.code}",
        mPOSError = " CARTAO INVALIDO"
    )

    PinPadError.CARD_BLOCKED,
    PinPadError.CARD_BLOCKED_ -> ErrorMessage(
        appError = "Cartão bloqueado - ${pinPadError.code}",
        mPOSError = "CARTAO BLOQUEADO"
    )

    PinPadError.NO_BALANCE -> ErrorMessage(
        appError = "Saldo insuficiente - ${pinPadError.code}",
        mPOSError = " SALDO           INSUFICIENTE   "
    )

    PinPadError.EXCEEDED_LIMIT -> ErrorMessage(
        appError = "Excede limite por transação - ${pinPadError.code}",
        mPOSError = " EXCEDE LIMITE   POR TRANSACAO  "
    )

    PinPadError.CARD_NOT_EFFECT -> ErrorMessage(
        appError = "Cartão não efetivo - ${pinPadError.code}",
        mPOSError = " CARTAO          NAO EFETIVO    "
    )

    PinPadError.INVALID_CURRENCY -> ErrorMessage(
        appError = "Cartão possui moeda inválida - ${pinPadError.code}",
        mPOSError = " CARTAO POSSUI   MOEDA INVALIDA "
    )

    PinPadError.INVALID_AMOUNT -> ErrorMessage(
        appError = "Valor inválido para transação - ${pinPadError.code}",
        mPOSError = " VALOR INVALIDO  PARA TRANSACAO "
    )

    PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE -> ErrorMessage(
        appError = "Modo inválido, use chip/tarja - ${pinPadError.code}",
        mPOSError = "  MODO INVALIDO   USE CHIP/TARJA"
    )

    PinPadError.CONTACTLESS_FALLBACK -> ErrorMessage(
        appError = "Insira ou passe o cartão- ${pinPadError.code}",
        mPOSError = " INSIRA OU PASSE  O CARTAO      "
    )

    PinPadError.MULTIPLE_CARD -> ErrorMessage(
        appError = "Mais de um cartão apresentado - ${pinPadError.code}",
        mPOSError = "   MAIS DE UM        CARTAO     "
    )

    PinPadError.INVALID_DATA -> ErrorMessage(
        appError = "Cartão invalidado, use chip/tarja - ${pinPadError.code}",
        mPOSError = "CART. INVALIDADO USE CHIP/TARJA "
    )

    PinPadError.CONTACTLESS_PROBLEMS -> ErrorMessage(
        appError = "Cartão inválido, use chip/tarja - ${pinPadError.code}",
        mPOSError = " CARTAO INVALIDO USE CHIP/TARJA "
    )

    PinPadError.CONTACTLESS_APPLICATION_NOT_AUTHORIZED -> ErrorMessage(
        appError = "Não aceito, use chip/tarja - ${pinPadError.code}",
        mPOSError = "   NAO ACEITO    USE CHIP/TARJA "
    )

    // The two halves are " AUTORIZE NO APP" and "E TENTE NOVAMENT", which keeps the text within 32
    // characters.
    PinPadError.CONTACTLESS_ON_DEVICE -> ErrorMessage(
        appError = "Autorize no app e tente novamente - ${pinPadError.code}",
        mPOSError = " AUTORIZE NO APPE TENTE NOVAMENT"
    )

    else -> ErrorMessage(
        appError = "Erro inesperado - ${pinPadError.code}",
        mPOSError = " ERRO INESPERADO       - ${
            pinPadError.code.toString().padStart(2, '0')
        }     "
    )
}
