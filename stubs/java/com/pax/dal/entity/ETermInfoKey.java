// Stand-in for the PAX device API's terminal information keys.
package com.pax.dal.entity;

public enum ETermInfoKey { SN, MODEL }
