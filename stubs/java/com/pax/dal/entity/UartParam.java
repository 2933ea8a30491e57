// Stand-in for the PAX device API's UartParam: the port and its "baud,data,parity,stop" attributes.
package com.pax.dal.entity;

public class UartParam {
    private EUartPort port;
    private String attr;

    public EUartPort getPort() {
        return port;
    }

    public void setPort(EUartPort port) {
        this.port = port;
    }

    public String getAttr() {
        return attr;
    }

    public void setAttr(String attr) {
        this.attr = attr;
    }
}
