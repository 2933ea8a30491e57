/*
 * Wraps a PAX DAL UART channel on port COM19 at 9600 baud, 8 data bits, no parity and 1 stop bit.
 * connect opens it only when it is disconnected, and send connects before writing. The two receive
 * methods read either with a timeout or without blocking. Every method does nothing or returns
 * null when no channel was obtained, and all of them catch communication exceptions.
 */
package br.com.talrezo.ppcompandroid.usb;

import android.util.Log;

import br.com.talrezo.ppcompandroid.util.GetObj;

import com.pax.dal.IComm;
import com.pax.dal.entity.EUartPort;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

public class UsbConnection {

    private IComm uartComm;

    public UsbConnection() {
        UartParam params = new UartParam();

        params.setPort(EUartPort.COM19);
        params.setAttr("9600,8,n,1");
        this.uartComm = GetObj.getDal().getCommManager().getUartComm(params);
    }

    public void connect() {
        if (uartComm != null) {
            try {
                if (uartComm.getConnectStatus() == IComm.EConnectStatus.DISCONNECTED) {
                    uartComm.connect();
                }
            } catch (CommException e) {
            }
        }
    }

    public void send(byte[] dados) {
        if (uartComm != null) {
            try {
                connect();
                if (uartComm.getConnectStatus() == IComm.EConnectStatus.CONNECTED) {
                    // Data is written only when the channel reports connected after the connect
                    // attempt; otherwise only a log line is written.
                    uartComm.send(dados);
                    Log.i("SETIS", "Conectado");
                } else {
                    Log.i("SETIS", "ja Conectado");
                }
            } catch (CommException e) {
                Log.i("SETIS", "send erro de conex\u00c3\u00a3o");
            }
        }
    }

    public byte[] recv(int tamanho, long timeout) {

        byte[] recvData=null;

        if (uartComm != null) {
            try {
                // The long timeout is narrowed to int for the DAL; null is returned when receiving
                // throws.
                uartComm.setRecvTimeout((int) timeout);
                recvData = uartComm.recv(tamanho);

            } catch (CommException e) {
            }

            return recvData;

        }
        return null;
    }

    public byte[] recvnonblocking() {

        byte[] recvData = null;
        if (uartComm != null) {
            try {
                recvData = uartComm.recvNonBlocking();

            } catch (CommException e) {

                recvData = null;
            }

            return recvData;
        }

        return null;
    }
}
