package br.com.talrezo.ppcompandroid.constants;

/**
 * PP-COMP return codes. The ordinal of each entry is its code, so unassigned codes keep a
 * placeholder (RFU_n) and entries may not be reordered.
 */
public enum Retornos {
    PP_OK, PP_PROCESSING, PP_NOTIFY, RFU_3, PP_F1, PP_F2, PP_F3, PP_F4, PP_BACKSP, RFU_9,
    PP_INVCALL, PP_INVPARM, PP_TIMEOUT, PP_CANCEL, PP_ALREADYOPEN, PP_NOTOPEN, PP_EXECERR, PP_INVMODEL,
    PP_NOFUNC, PP_MISSPARM, PP_TABEXP, PP_TABERR, PP_NOAPPLIC, RFU_23, RFU_24, RFU_25, RFU_26, RFU_27,
    RFU_28, RFU_29,
    PP_PORTERR, PP_COMMERR, PP_UNKNOWNSTAT, PP_RSPERR, PP_COMMTOUT, RFU_35, RFU_36, RFU_37, RFU_38, RFU_39,
    PP_INTERR, PP_MCDATAERR, PP_ERRPIN, PP_NOCARD, PP_PINBUSY, PP_RSPOVRFL, RFU_46, RFU_47, RFU_48, RFU_49,
    PP_SAMERR, PP_NOSAM, PP_SAMINV, RFU_53, RFU_54, RFU_55, RFU_56, RFU_57, RFU_58, RFU_59,
    PP_DUMBCARD, PP_ERRCARD, PP_CARDINV, PP_CARDBLOCKED, PP_CARDNAUTH, PP_CARDEXPIRED, PP_CARDERRSTRUCT,
    PP_CARDINVALIDAT, PP_CARDPROBLEMS, PP_CARDINVDATA, PP_CARDAPPNAV, PP_CARDAPPNAUT, PP_NOBALANCE,
    PP_LIMITEXC, PP_CARDNOTEFFECT, PP_VCINVCURR, PP_ERRFALLBACK;

    /** The entry whose code is value, or null for a code outside the list. */
    public static Retornos getByInt(int value) {
        return value >= 0 && value < values().length ? values()[value] : null;
    }
}
