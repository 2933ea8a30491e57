// Stand-in for the PAX device API's IComm (a communication channel, here a UART port).
package com.pax.dal;

import com.pax.dal.exceptions.CommException;

public interface IComm {
    enum EConnectStatus { DISCONNECTED, CONNECTING, CONNECTED }

    EConnectStatus getConnectStatus();

    void connect() throws CommException;

    void send(byte[] data) throws CommException;

    void setRecvTimeout(int timeoutMs);

    byte[] recv(int length) throws CommException;

    byte[] recvNonBlocking() throws CommException;
}
