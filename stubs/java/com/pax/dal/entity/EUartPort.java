// Stand-in for the PAX device API's UART ports.
package com.pax.dal.entity;

public enum EUartPort { COM1, COM2, COM19 }
