// Stand-in for the PAX terminal's devices behind IDAL. Settings (system properties): pax.sn (serial number),
// pax.debug, pax.printer.status (raw printer status, 0 = ready), pax.icc.card / pax.mag.swiped (a card in the
// chip slot / swiped), pax.uart.<PORT>=host:port (the peer wired to a UART port, e.g. an external pinpad).
package com.pax.neptunelite.api;

import android.graphics.Bitmap;
import android.os.Build;

import com.pax.dal.IComm;
import com.pax.dal.IDAL;
import com.pax.dal.IDalCommManager;
import com.pax.dal.IIcc;
import com.pax.dal.IMag;
import com.pax.dal.IPrinter;
import com.pax.dal.ISys;
import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;
import com.pax.dal.entity.ENavigationKey;
import com.pax.dal.entity.ETermInfoKey;
import com.pax.dal.entity.UartParam;
import com.pax.dal.exceptions.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

class StandInDal implements IDAL {
    private final Printer printer = new Printer();
    private final Sys sys = new Sys();
    private final CommManager commManager = new CommManager();
    private final IIcc icc = new IIcc() {
        private final Map<Byte, Boolean> detected = new HashMap<>();

        public boolean detect(byte slot) {
            // Reads pax.icc.card afresh on every call, so the slot reports a card exactly while
            // that setting is true, whereas the PAX reader senses a card physically in the slot.
            detected.put(slot, Boolean.getBoolean("pax.icc.card"));
            return detected.get(slot);
        }

        public void close(byte slot) {
            detected.remove(slot);
        }
    };
    private final IMag mag = new IMag() {
        private boolean open;

        public void open() {
            open = true;
        }

        public void reset() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isSwiped() {
            return open && Boolean.getBoolean("pax.mag.swiped");
        }
    };

    public IPrinter getPrinter() { return printer; }

    public IIcc getIcc() { return icc; }

    public IMag getMag() { return mag; }

    public ISys getSys() { return sys; }

    public IDalCommManager getCommManager() { return commManager; }

    /** Keeps the page being composed; start() prints it on standard output and starts a new one. */
    static class Printer implements IPrinter {
        private final StringBuilder page = new StringBuilder();
        private final Map<String, Object> settings = new HashMap<>();
        private int fontHeight = 24;
        private int dotLine;

        public void init() {
            page.setLength(0);
            settings.clear();
            dotLine = 0;
        }

        public void fontSet(EFontTypeAscii ascii, EFontTypeExtCode ext) {
            settings.put("font", ascii + "/" + ext);
            fontHeight = Integer.parseInt(ascii.name().substring(ascii.name().lastIndexOf('_') + 1));
        }

        public void spaceSet(byte wordSpace, byte lineSpace) { settings.put("space", wordSpace + "," + lineSpace); }

        public void printStr(String str, String charset) {
            if (str == null) return;
            page.append(str);
            dotLine += fontHeight * (int) str.chars().filter(c -> c == '\n').count();
        }

        public void step(int dots) {
            dotLine += dots;
        }

        public void printBitmap(Bitmap bitmap) {
            page.append("[bitmap ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append("]\n");
            dotLine += bitmap.getHeight();
        }

        public int start() {
            int status = getStatus();
            if (status == 0) {
                // Nothing is printed on paper as on a PAX terminal: the page goes to standard
                // output with every line prefixed, and only when the status is 0; any other status
                // keeps the page for the next start().
                System.out.println("[printer] " + page.toString().replace("\n", "\n[printer] "));
                System.out.flush();
                init();
            }
            return status;
        }

        public void leftIndent(short indent) { settings.put("leftIndent", indent); }

        public int getDotLine() { return dotLine; }

        public void setGray(int level) { settings.put("gray", level); }

        public void doubleWidth(boolean asc, boolean local) { settings.put("doubleWidth", asc + "," + local); }

        public void doubleHeight(boolean asc, boolean local) { settings.put("doubleHeight", asc + "," + local); }

        public void invert(boolean isInvert) { settings.put("invert", isInvert); }

        public void cutPaper(int mode) { page.append("[cut ").append(mode).append("]\n"); }

        public int getStatus() { return Integer.getInteger("pax.printer.status", 0); }
    }

    static class Sys implements ISys {
        private final Map<String, Object> settings = new HashMap<>();

        public Map<ETermInfoKey, String> getTermInfo() {
            Map<ETermInfoKey, String> info = new EnumMap<>(ETermInfoKey.class);
            if (System.getProperty("pax.sn") != null) info.put(ETermInfoKey.SN, System.getProperty("pax.sn"));
            info.put(ETermInfoKey.MODEL, Build.MODEL);
            return info;
        }

        public boolean isDebug() { return Boolean.getBoolean("pax.debug"); }

        public void enableAutoTime(boolean enabled) { set("autoTime", enabled); }

        public void enableAutoTimeZone(boolean enabled) { set("autoTimeZone", enabled); }

        public void setTimeZone(String timeZone) { set("timeZone", timeZone); }

        public void setSettingsNeedPassword(boolean enabled) { set("settingsNeedPassword", enabled); }

        public void enableNavigationKey(ENavigationKey key, boolean enabled) { set("navigationKey." + key, enabled); }

        /** Keeps a system setting and shows the change on standard output as a `[system]` line. */
        private void set(String name, Object value) {
            settings.put(name, value);
            System.out.println("[system] " + name + "=" + value);
            System.out.flush();
        }
    }

    static class CommManager implements IDalCommManager {
        private final Map<String, String> apn = new HashMap<>();

        /**
         * The password is dropped and 0 is always returned, whereas the PAX call applies the APN
         * and answers its own result code.
         */
        public int switchAPN(String name, String apnName, String user, String password, int authType) {
            apn.put("name", name);
            apn.put("apn", apnName);
            apn.put("user", user);
            apn.put("authType", String.valueOf(authType));
            return 0;
        }

        public IComm getUartComm(UartParam param) {
            return new Uart(param);
        }
    }

    /** A UART port wired, over TCP, to the peer named by the setting pax.uart.PORT. */
    static class Uart implements IComm {
        private final UartParam param;
        private Socket socket;
        private int recvTimeout = 1000;

        Uart(UartParam param) {
            this.param = param;
        }

        public EConnectStatus getConnectStatus() {
            return socket != null && socket.isConnected() && !socket.isClosed()
                    ? EConnectStatus.CONNECTED : EConnectStatus.DISCONNECTED;
        }

        public void connect() throws CommException {
            String peer = System.getProperty("pax.uart." + param.getPort());
            if (peer == null) throw new CommException("nothing wired to " + param.getPort(), null);
            try {
                String[] hostPort = peer.split(":");
                socket = new Socket();
                // The port's baud, data, parity and stop attributes are never used: instead of
                // opening the serial port as the PAX call does, this opens a TCP socket to the
                // configured host:port, waiting at most the receive timeout.
                socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), recvTimeout);
            } catch (IOException e) {
                socket = null;
                throw new CommException("connect " + param.getPort(), e);
            }
        }

        public void send(byte[] data) throws CommException {
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException | NullPointerException e) {
                throw new CommException("send " + param.getPort(), e);
            }
        }

        public void setRecvTimeout(int timeoutMs) {
            recvTimeout = timeoutMs;
        }

        public byte[] recv(int length) throws CommException {
            try {
                socket.setSoTimeout(Math.max(1, recvTimeout));
                byte[] data = new byte[length];
                int n = socket.getInputStream().read(data);
                return Arrays.copyOf(data, Math.max(n, 0));
            } catch (SocketTimeoutException e) {
                return new byte[0];
            } catch (IOException | NullPointerException e) {
                throw new CommException("recv " + param.getPort(), e);
            }
        }

        public byte[] recvNonBlocking() throws CommException {
            try {
                InputStream in = socket.getInputStream();
                byte[] data = new byte[in.available()];
                return Arrays.copyOf(data, Math.max(in.read(data, 0, data.length), 0));
            } catch (IOException | NullPointerException e) {
                throw new CommException("recv " + param.getPort(), e);
            }
        }
    }
}
