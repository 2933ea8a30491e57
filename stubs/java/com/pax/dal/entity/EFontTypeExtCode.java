// Stand-in for the PAX device API's extended-code printer fonts (width_height in dots).
package com.pax.dal.entity;

public enum EFontTypeExtCode { FONT_16_16, FONT_24_24 }
