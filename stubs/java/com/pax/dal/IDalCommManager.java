// Stand-in for the PAX device API's IDalCommManager (APN switching and UART ports).
package com.pax.dal;

import com.pax.dal.entity.UartParam;

public interface IDalCommManager {
    int switchAPN(String name, String apn, String user, String password, int authType);

    IComm getUartComm(UartParam param);
}
