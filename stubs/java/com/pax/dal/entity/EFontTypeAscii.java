// Stand-in for the PAX device API's ASCII printer fonts (width_height in dots).
package com.pax.dal.entity;

public enum EFontTypeAscii { FONT_8_16, FONT_12_24, FONT_12_48 }
