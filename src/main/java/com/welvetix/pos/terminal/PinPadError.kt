/*
 * Defines the fixed set of pin pad errors, each tagged with a PinPadErrorCategory, a numeric code
 * and an optional reason text. Codes are grouped in blocks of ten by category, starting at 10 for
 * Basic and rising to the 80s for contactless chip errors, with UNKNOWN set apart at 0xFF (255).
 * Each code is distinct, but codes are not ordinals: INVALID_CALL has ordinal 1 and code 10, so
 * mapping a device code back to an entry has to compare code, not position.
 */
package com.welvetix.pos.terminal

enum class PinPadError(val category: PinPadErrorCategory, val code: Int, val reason: String = "") {

    // Basic errors
    UNKNOWN                 (PinPadErrorCategory.Basic, 0xFF,   "unknown"),
    /**
     * From here on no reason is passed, so reason defaults to the empty string; UNKNOWN is the
     * only entry with text.
     */
    INVALID_CALL            (PinPadErrorCategory.Basic, 10),
    INVALID_PARAMETER       (PinPadErrorCategory.Basic, 11),
    TIMEOUT                 (PinPadErrorCategory.Basic, 12),
    CANCEL                  (PinPadErrorCategory.Basic, 13),
    ALREADY_OPEN            (PinPadErrorCategory.Basic, 14),
    NOT_OPEN                (PinPadErrorCategory.Basic, 15),
    EXECUTION               (PinPadErrorCategory.Basic, 16),
    INVALID_MODEL           (PinPadErrorCategory.Basic, 17),
    NOT_FOUND_FUNCTION      (PinPadErrorCategory.Basic, 18),
    REQUIRED_PARAMETER      (PinPadErrorCategory.Basic, 19),
    TABLE_EXPIRED           (PinPadErrorCategory.Basic, 20),
    TABLE_RECORD            (PinPadErrorCategory.Basic, 21),
    /**
     * Basic codes run from 10 to 22 without gaps.
     */
    NOT_FOUND_APPLICATION   (PinPadErrorCategory.Basic, 22),

    // Communications error
    INVALID_SERIAL_PORT         (PinPadErrorCategory.Communication, 30),
    /**
     * Communication codes run from 30 to 34.
     */
    COMMUNICATION               (PinPadErrorCategory.Communication, 31),
    UNKNOWN_STATUS              (PinPadErrorCategory.Communication, 32),
    INVALID_RESPONSE_FORMAT     (PinPadErrorCategory.Communication, 33),
    COMMUNICATION_TIMEOUT       (PinPadErrorCategory.Communication, 34),

    // Device reported errors
    INTERNAL                (PinPadErrorCategory.PinPadReport, 40),
    /**
     * Device-reported codes run from 40 to 45.
     */
    MAGNETIC_CARD_READING   (PinPadErrorCategory.PinPadReport, 41),
    PIN                     (PinPadErrorCategory.PinPadReport, 42),
    NOT_FOUND_CARD          (PinPadErrorCategory.PinPadReport, 43),
    PIN_BUSY                (PinPadErrorCategory.PinPadReport, 44),
    RSP_OVERFL              (PinPadErrorCategory.PinPadReport, 45),

    // SAM errors
    GENERIC             (PinPadErrorCategory.SAM, 50),
    /**
     * SAM codes run from 50 to 52.
     */
    NOT_FOUND_SAM       (PinPadErrorCategory.SAM, 51),
    INVALID_SAM         (PinPadErrorCategory.SAM, 52),

    // Chip/PIN errors

    DUMB_CARD                       (PinPadErrorCategory.ChipWithContact, 60),
    /**
     * Contact chip codes occupy 60 to 79, the only block that fills two decades.
     */
    CARD_CHIP_ERROR                 (PinPadErrorCategory.ChipWithContact, 61),
    INVALID_CARD                    (PinPadErrorCategory.ChipWithContact, 62),
    CARD_BLOCKED                    (PinPadErrorCategory.ChipWithContact, 63),
    CARD_NOT_AUTHORIZED             (PinPadErrorCategory.ChipWithContact, 64),
    CARD_EXPIRED                    (PinPadErrorCategory.ChipWithContact, 65),
    CARD_INVALID_STRUCT             (PinPadErrorCategory.ChipWithContact, 66),
    CARD_INVALID_DATA               (PinPadErrorCategory.ChipWithContact, 67),
    CARD_PROBLEMS                   (PinPadErrorCategory.ChipWithContact, 68),
    /**
     * CARD_INV_DATA (69) and CARD_INVALID_DATA (67) are separate entries with separate codes, so
     * they cannot be used interchangeably.
     */
    CARD_INV_DATA                   (PinPadErrorCategory.ChipWithContact, 69),
    NOT_FOUND_CARD_APPLICATION      (PinPadErrorCategory.ChipWithContact, 70),
    CARD_APPLICATION_NOT_AUTHORIZED (PinPadErrorCategory.ChipWithContact, 71),
    NO_BALANCE                      (PinPadErrorCategory.ChipWithContact, 72),
    EXCEEDED_LIMIT                  (PinPadErrorCategory.ChipWithContact, 73),
    CARD_NOT_EFFECT                 (PinPadErrorCategory.ChipWithContact, 74),
    INVALID_CURRENCY                (PinPadErrorCategory.ChipWithContact, 75),
    FALLBACK                        (PinPadErrorCategory.ChipWithContact, 76),
    INVALID_AMOUNT                  (PinPadErrorCategory.ChipWithContact, 77),
    ERR_MAX_ID                      (PinPadErrorCategory.ChipWithContact, 78),
    /**
     * Separate from CARD_BLOCKED: the code is 79 here against 63 there.
     */
    CARD_BLOCKED_                   (PinPadErrorCategory.ChipWithContact, 79),

    // PayPass / PayWave errors
    MULTIPLE_CARD                           (PinPadErrorCategory.ChipWithoutContact, 80),
    /**
     * Contactless codes run from 80 to 87; a new entry in any block needs a code not already
     * taken, since nothing here enforces uniqueness.
     */
    NFC_COMMUNICATION                       (PinPadErrorCategory.ChipWithoutContact, 81),
    INVALID_DATA                            (PinPadErrorCategory.ChipWithoutContact, 82),
    CONTACTLESS_PROBLEMS                    (PinPadErrorCategory.ChipWithoutContact, 83),
    CONTACTLESS_APPLICATION_NOT_AVAILABLE   (PinPadErrorCategory.ChipWithoutContact, 84),
    CONTACTLESS_APPLICATION_NOT_AUTHORIZED  (PinPadErrorCategory.ChipWithoutContact, 85),
    CONTACTLESS_ON_DEVICE                   (PinPadErrorCategory.ChipWithoutContact, 86),
    CONTACTLESS_FALLBACK                    (PinPadErrorCategory.ChipWithoutContact, 87),

}
