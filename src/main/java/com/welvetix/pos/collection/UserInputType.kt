/*
 * Kinds of value a UserInput asks for, kept in its type field.
 */
package com.welvetix.pos.collection

enum class UserInputType {
    CVV,
    PHONE_NUMBER,
    AMOUNT,
    INSTALLMENTS,
    CARD,
    TEXT_MESSAGE
}
