package com.welvetix.pos.service.zec.emv

import com.welvetix.pos.terminal.PinPadError

/**
 * Maps each PinPadError to two texts: a free-form message with the code appended, and a
 * fixed-layout ingenico text. Errors not listed fall to the last branch, which pads the code to
 * two digits so its ingenico text is 16 + 9 + 2 + 5 = 32 characters.
 */
fun getErrorMessage(pinPadError: PinPadError): ErrorMessage = when (pinPadError) {
    // Ingenico texts are built from 16-character segments, 32 characters for two. Spaces, not a
    // newline, separate the segments, so editing a word means re-padding to keep each segment at
    // 16.
    PinPadError.CANCEL -> ErrorMessage(
        zoopDisplayMessage = "Operação cancelada",
        ingenicoDisplayMessage = "   OPERACAO        CANCELADA    "
    )

    // All these errors share one message, and only the appended code tells them apart.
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
        zoopDisplayMessage = "Erro pinpad - ${pinPadError.code}",
        ingenicoDisplayMessage = " ERRO PINPAD - ${pinPadError.code} "
    )

    PinPadError.TABLE_EXPIRED -> ErrorMessage(
        zoopDisplayMessage = "Tabelas expiradas - ${pinPadError.code}",
        ingenicoDisplayMessage = "     TABELAS        EXPIRADAS   "
    )

    PinPadError.MAGNETIC_CARD_READING -> ErrorMessage(
        zoopDisplayMessage = "Erro de leitura, tente novamente - ${pinPadError.code}",
        ingenicoDisplayMessage = " ERRO DE LEITURA TENTE NOVAMENTE"
    )

    PinPadError.NOT_FOUND_CARD -> ErrorMessage(
        zoopDisplayMessage = "Cartão removido - ${pinPadError.code}",
        ingenicoDisplayMessage = "     CARTAO         REMOVIDO    "
    )

    PinPadError.PIN_BUSY -> ErrorMessage(
        zoopDisplayMessage = "Pinpad ocupado, tente novamente - ${pinPadError.code}",
        ingenicoDisplayMessage = " PINPAD OCUPADO TENTE NOVAMENTE "
    )

    PinPadError.GENERIC,
    PinPadError.NOT_FOUND_SAM,
    PinPadError.INVALID_SAM -> ErrorMessage(
        zoopDisplayMessage = "Probl.mod.SAM - ${pinPadError.code}",
        ingenicoDisplayMessage = " PROBL MOD SAM                  "
    )

    PinPadError.DUMB_CARD,
    PinPadError.CARD_CHIP_ERROR -> ErrorMessage(
        zoopDisplayMessage = "Cartão com erro ou mal inserido - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO COM ERRO OU MAL INSERIDO"
    )

    // A single-segment text is exactly 16 characters.
    PinPadError.CARD_EXPIRED -> ErrorMessage(
        zoopDisplayMessage = "Cartão vencido - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO VENCIDO "
    )

    PinPadError.CARD_INVALID_DATA -> ErrorMessage(
        zoopDisplayMessage = "Cartão invalidado - ${pinPadError.code}",
        ingenicoDisplayMessage = "     CARTAO        INVALIDADO   "
    )

    PinPadError.NOT_FOUND_CARD_APPLICATION -> ErrorMessage(
        zoopDisplayMessage = "Modo inválido, passe o cartão - ${pinPadError.code}",
        ingenicoDisplayMessage = " MODO INVALIDO   PASSE O CARTAO "
    )

    PinPadError.CARD_APPLICATION_NOT_AUTHORIZED -> ErrorMessage(
        zoopDisplayMessage = "Cartão não aceito - ${pinPadError.code}",
        ingenicoDisplayMessage = "     CARTAO        NAO ACEITO   "
    )

    PinPadError.NFC_COMMUNICATION -> ErrorMessage(
        zoopDisplayMessage = "Erro de comunicação com o cartão - ${pinPadError.code}",
        ingenicoDisplayMessage = "ERRO COMUNICACAO  COM O CARTAO  "
    )

    PinPadError.INVALID_CARD,
    PinPadError.CARD_NOT_AUTHORIZED,
    PinPadError.CARD_INVALID_STRUCT,
    PinPadError.CARD_PROBLEMS,
    PinPadError.CARD_INV_DATA,
    PinPadError.FALLBACK -> ErrorMessage(
        zoopDisplayMessage = "Cartão inválido - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO INVALIDO"
    )

    PinPadError.CARD_BLOCKED,
    PinPadError.CARD_BLOCKED_ -> ErrorMessage(
        zoopDisplayMessage = "Cartão bloqueado - ${pinPadError.code}",
        ingenicoDisplayMessage = "CARTAO BLOQUEADO"
    )

    PinPadError.NO_BALANCE -> ErrorMessage(
        zoopDisplayMessage = "Saldo insuficiente - ${pinPadError.code}",
        ingenicoDisplayMessage = " SALDO           INSUFICIENTE   "
    )

    PinPadError.EXCEEDED_LIMIT -> ErrorMessage(
        zoopDisplayMessage = "Excede limite por transação - ${pinPadError.code}",
        ingenicoDisplayMessage = " EXCEDE LIMITE   POR TRANSACAO  "
    )

    PinPadError.CARD_NOT_EFFECT -> ErrorMessage(
        zoopDisplayMessage = "Cartão não efetivo - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO          NAO EFETIVO    "
    )

    PinPadError.INVALID_CURRENCY -> ErrorMessage(
        zoopDisplayMessage = "Cartão possui moeda inválida - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO POSSUI   MOEDA INVALIDA "
    )

    PinPadError.INVALID_AMOUNT -> ErrorMessage(
        zoopDisplayMessage = "Valor inválido para transação - ${pinPadError.code}",
        ingenicoDisplayMessage = " VALOR INVALIDO  PARA TRANSACAO "
    )

    PinPadError.CONTACTLESS_APPLICATION_NOT_AVAILABLE -> ErrorMessage(
        zoopDisplayMessage = "Modo inválido, use chip/tarja - ${pinPadError.code}",
        ingenicoDisplayMessage = "  MODO INVALIDO   USE CHIP/TARJA"
    )

    PinPadError.CONTACTLESS_FALLBACK -> ErrorMessage(
        zoopDisplayMessage = "Insira ou passe o cartão- ${pinPadError.code}",
        ingenicoDisplayMessage = " INSIRA OU PASSE  O CARTAO      "
    )

    PinPadError.MULTIPLE_CARD -> ErrorMessage(
        zoopDisplayMessage = "Mais de um cartão apresentado - ${pinPadError.code}",
        ingenicoDisplayMessage = "   MAIS DE UM        CARTAO     "
    )

    PinPadError.INVALID_DATA -> ErrorMessage(
        zoopDisplayMessage = "Cartão invalidado, use chip/tarja - ${pinPadError.code}",
        ingenicoDisplayMessage = "CART. INVALIDADO USE CHIP/TARJA "
    )

    PinPadError.CONTACTLESS_PROBLEMS -> ErrorMessage(
        zoopDisplayMessage = "Cartão inválido, use chip/tarja - ${pinPadError.code}",
        ingenicoDisplayMessage = " CARTAO INVALIDO USE CHIP/TARJA "
    )

    PinPadError.CONTACTLESS_APPLICATION_NOT_AUTHORIZED -> ErrorMessage(
        zoopDisplayMessage = "Não aceito, use chip/tarja - ${pinPadError.code}",
        ingenicoDisplayMessage = "   NAO ACEITO    USE CHIP/TARJA "
    )

    // The 16-character split cuts words: " AUTORIZE NO APP" followed by "E TENTE NOVAMENT".
    PinPadError.CONTACTLESS_ON_DEVICE -> ErrorMessage(
        zoopDisplayMessage = "Autorize no app e tente novamente - ${pinPadError.code}",
        ingenicoDisplayMessage = " AUTORIZE NO APPE TENTE NOVAMENT"
    )

    else -> ErrorMessage(
        zoopDisplayMessage = "Erro inesperado - ${pinPadError.code}",
        ingenicoDisplayMessage = " ERRO INESPERADO       - ${
            pinPadError.code.toString().padStart(2, '0')
        }     "
    )
}
