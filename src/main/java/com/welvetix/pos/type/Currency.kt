package com.welvetix.pos.type

/**
 * code holds the ISO 4217 numeric code. A Short is enough because those codes stay below 1000.
 * Enum names follow the alphabetic codes, so valueOf("BRL") gives BRL with code 986. Entries given
 * -1 have no numeric code here.
 */
enum class Currency(val code: Short) {
    AED(784),   // United Arab Emirates dirham
    AFN(971),   // Afghan afghani
    ALL(8),     // Albanian lek
    AMD(51),    // Armenian dram
    ANG(532),   // Netherlands Antillean guilder
    AOA(973),   // Angolan kwanza
    ARS(32),    // Argentine peso
    AUD(36),    // Australian dollar
    AWG(533),   // Aruban florin
    AZN(944),   // Azerbaijani manat
    BAM(977),   // Bosnia and Herzegovina convertible mark
    BBD(52),    // Barbados dollar
    BDT(50),    // Bangladeshi taka
    BGN(975),   // Bulgarian lev
    BHD(48),    // Bahraini dinar
    BIF(108),   // Burundian franc
    BMD(60),    // Bermudian dollar (customarily known as Bermuda dollar) (one-to-one equivalent to US$)
    BND(96),    // Brunei dollar
    BOB(68),    // Boliviano
    BRL(986),   // Brazilian real
    BSD(44),    // Bahamian dollar (one-to-one equivalent to US$)
    BTN(64),    // Ngultrum
    BWP(72),    // Botswana pula
    BYR(974),   // Belarusian ruble
    BZD(84),    // Belize dollar
    CAD(124),   // Canadian dollar
    CDF(976),   // Congolese franc
    CHF(756),   // Swiss franc
    CLP(152),   // Chilean peso
    CNY(156),   // Chinese yuan
    COP(170),   // Colombian peso
    CRC(188),   // Costa Rican colon
    CUC(931),   // Cuban convertible peso (one-to-one equivalent to Cuban peso or US$)
    CUP(192),   // Cuban peso
    CVE(132),   // Cape Verde escudo
    CZK(203),   // Czech koruna
    DJF(262),   // Djiboutian franc
    DKK(208),   // Danish krone
    DOP(214),   // Dominican peso
    DZD(12),    // Algerian dinar
    EGP(818),   // Egyptian pound
    ERN(232),   // Eritrean nakfa
    ETB(230),   // Ethiopian birr
    EUR(978),   // Euro
    FJD(242),   // Fiji dollar
    FKP(238),   // Falkland Islands pound
    GBP(826),   // United Kingdom pound
    GEL(981),   // Georgian lari
    /**
     * GGP, IMP, JEP, SPL and TVD carry -1, the same value UNKNOWN uses, so code alone cannot tell
     * them apart.
     */
    GGP(-1),    // Guernsey pound
    GHS(936),   // Ghanaian cedi
    GIP(292),   // Gibraltar pound
    GMD(270),   // Gambian dalasi
    GNF(324),   // Guinean franc
    GTQ(320),   // Guatemalan quetzal
    GYD(328),   // Guyanese dollar
    HKD(344),   // Hong Kong dollar
    HNL(340),   // Honduran lempira
    HRK(191),   // Croatian kuna
    HTG(332),   // Haitian gourde
    HUF(348),   // Hungarian forint
    IDR(360),   // Indonesian rupiah
    ILS(376),   // Israeli new sheqel
    IMP(-1),    // Isle of Man pound
    INR(356),   // Indian rupee
    IQD(368),   // Iraqi dinar
    IRR(364),   // Iranian rial
    ISK(352),   // Iceland krona
    JEP(-1),    // Jersey pound
    JMD(388),   // Jamaican dollar
    JOD(400),   // Jordanian dinar
    JPY(392),   // Japanese yen
    KES(404),   // Kenyan shilling
    KGS(417),   // Kyrgyzstan som
    KHR(116),   // Cambodia riels
    KMF(174),   // Comoro franc
    KPW(408),   // North Korean won
    KRW(410),   // South Korean won
    KWD(414),   // Kuwaiti dinar
    KYD(136),   // Cayman Islands dollar
    KZT(398),   // Kazakhstan tenge
    LAK(418),   // Lao kip
    LBP(422),   // Lebanese pound
    LKR(144),   // Sri Lanka rupee
    LRD(430),   // Liberian dollar
    LSL(426),   // Lesotho loti
    LYD(434),   // Libyan dinar
    MAD(504),   // Moroccan dirham
    MDL(498),   // Moldovan lei
    MGA(969),   // Malagasy ariary
    MKD(807),   // Macedonian denar
    MMK(104),   // Myanma kyat
    MNT(496),   // Mongolian tugrik
    MOP(446),   // Macau pataca
    MRO(478),   // Mauritanian ougulya
    MUR(480),   // Mauritius Rupee
    MVR(462),   // Maldive rufiyaa
    MWK(454),   // Malawi kwacha
    MXN(484),   // Mexican peso
    MYR(458),   // Malaysian ringgit
    MZN(943),   // Mozambique metical
    NAD(516),   // Namibian dollar (one-to-one equivalent to South Africa rand)
    NGN(566),   // Nigerian naira
    NIO(558),   // Cordoba Oro
    NOK(578),   // Norwegian kroner
    NPR(524),   // Nepalese rupee
    NZD(554),   // New Zealand dollar
    OMR(512),   // Omani rial
    PAB(590),   // Panamanian balboa (one-to-one equivalent to US$)
    PEN(604),   // Peruvian sol nuevo
    PGK(598),   // Papua New Guinea kina
    PHP(608),   // Philippine peso
    PKR(586),   // Pakistani rupee
    PLN(985),   // Polish zlotych
    PYG(600),   // Paraguay guarani
    QAR(634),   // Qatari rial
    RON(946),   // Romanian new leu
    RSD(941),   // Serbian dinar
    RUB(643),   // Russian rouble
    RWF(646),   // Rwanda franc
    SAR(682),   // Saudi riyal
    SBD(90),    // Solomon Islands dollar
    SCR(690),   // Seychelles rupee
    SDG(938),   // Sudanese pound
    SEK(752),   // Swedish krona
    SGD(702),   // Singapore dollar
    SHP(654),   // Saint Helena pound
    SLL(694),   // Sierra Leone leone
    SOS(706),   // Somali shilling
    SPL(-1),    // Seborga luigino
    SRD(968),   // Suriname dollar
    STD(678),   // Sao Tome and Principe dobra
    SVC(222),   // El Salvador Colon
    SYP(760),   // Syrian pound
    SZL(748),   // Lilangeni
    THB(764),   // Thai baht
    TJS(972),   // Tajikistan somoni
    TMT(934),   // Turkmenistan manat
    TND(788),   // Tunisian dinar
    TOP(776),   // Tongan paanga
    TRY(949),   // Turkish lira
    TTD(780),   // Trinidad and Tobago dollar
    TVD(-1),    // Tuvaluan dollar
    TWD(901),   // Taiwan dollar
    TZS(834),   // Tanzanian shilling
    UAH(980),   // Ukraine hryvna
    UGX(800),   // Uganda shilling
    USD(840),   // US dollar
    UYU(858),   // Uruguayan peso
    UZS(860),   // Uzbekistan som
    VEF(928),   // Venezuelan bolivar
    VND(704),   // Vietnamese dong
    VUV(548),   // Vanuatu vatu
    WST(882),   // Samoan tala
    XAF(950),   // CFA Franc BEAC
    XCD(951),   // East Caribbean dollar
    XDR(960),   // International Monetary Fund (IMF) Special Drawing Rights
    XOF(952),   // CFA Franc BCEAO
    XPF(953),   // CFP franc
    YER(886),   // Yemeni rial
    ZAR(710),   // South African rand
    ZMW(967),   // Zambian kwacha
    ZWD(716),   // Zimbabwe Dollar

    /**
     * UNKNOWN shares -1 with five named entries. A search by code over entries would return GGP
     * first for -1, so match these by name instead.
     */
    UNKNOWN(-1),
}
