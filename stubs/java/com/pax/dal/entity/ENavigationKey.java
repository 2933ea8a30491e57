// Stand-in for the PAX device API's navigation keys.
package com.pax.dal.entity;

public enum ENavigationKey { BACK, HOME, RECENT }
