// Stand-in for the pinpad that the native PPCompAndroid library drives: answers the PP-COMP calls by message id from
// their input strings, and calls the host back (messages, menus, PIN digits, cancel) through the jemv IDevice.
// Settings (system properties): pax.icc.card (a card is in the slot), pax.mag.swiped (a card is swiped: its stripe
// is read); the card: ppcomp.card.pan, .expiry (yyMMdd), .name, .track1, .track2 (else PAN=expiry+201), .emv (its
// EMV tags, TLV in hex), .apps (comma list: a menu picks one), .pin (the digits the cardholder types; unset = no
// PIN); keys: ppcomp.dukpt.NN=KSN(20 hex):KEY(32 hex).
package ppcomp.standin;

import android.os.Build;

import com.pax.jemv.device.DeviceManager;
import com.pax.jemv.device.IDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class Pinpad {
    static final int OPN = 0, CLO = 1, ABR = 2, INF = 3, TMS = 5, DKT = 6, SGC = 7, GC = 8, RGC = 9, SGO = 10,
            GO = 11, FCH = 12, TLI = 13, TLR = 14, TLE = 15, SGP = 16, GP = 17, SCE = 18, CE = 19, SCD = 20,
            CD = 21, SRC = 22, RC = 23, ENC = 24;
    static final int OK = 0, PROCESSING = 1, NOTIFY = 2, INVCALL = 10, INVPARM = 11, TIMEOUT = 12, CANCEL = 13,
            ALREADYOPEN = 14, NOTOPEN = 15, NOFUNC = 18, TABEXP = 20, ERRPIN = 42, NOCARD = 43, DUMBCARD = 60;
    private static final long WAIT_MS = 60000;

    private boolean open;
    /** The loaded tables' timestamp per acquirer index. */
    private final Map<String, String> timestamps = new HashMap<>();
    /** The application type of each loaded AID record, by its acquirer index and registry id. */
    private final Map<String, String> applicationTypes = new HashMap<>();
    private String loadingAcquirer, loadingTimestamp;
    /** The command started and not yet finished (a start message id), its input and progress. */
    private int running = -1;
    private String input;
    private int step;
    private long deadline;
    private String pin;
    private String pan = "";
    private byte[] serialCommand;
    /** Set by an abort while a command runs: its next get call ends it as cancelled. */
    private boolean aborted;
    /** The DUKPT key variant for the next encryption (1 data request, 2 data response; 0 none). */
    private int variant;

    synchronized int message(int id, byte[] in, byte[] out) {
        String s = in == null ? "" : new String(in, StandardCharsets.ISO_8859_1);
        if (id == OPN) {
            if (open) return ALREADYOPEN;
            open = true;
            return OK;
        }
        if (!open) return NOTOPEN;
        switch (id) {
            case CLO:
                if (!s.trim().isEmpty()) device().showMessage(s.trim(), 0);
                open = false;
                running = -1;
                return OK;
            case ABR:
                aborted = running >= 0;
                return OK;
            case INF: return info(s, out);
            case TMS:
                return write(out, timestamps.getOrDefault(s.substring(0, 2), "0000000000"));
            case DKT: {
                String[] key = key(s.substring(1, 3));
                return key == null ? ERRPIN : write(out, key[0]);
            }
            case TLI:
                if (s.length() < 12) return INVPARM;
                loadingAcquirer = s.substring(0, 2);
                loadingTimestamp = s.substring(2, 12);
                return OK;
            case TLR:
                if (loadingAcquirer == null) return INVCALL;
                if (s.length() > 46 && s.charAt(5) == '1') applicationTypes.put(s.substring(6, 10), s.substring(44, 46));
                return OK;
            case TLE:
                if (loadingAcquirer == null) return INVCALL;
                timestamps.put(loadingAcquirer, loadingTimestamp);
                loadingAcquirer = null;
                return OK;
            case SGC:
                if (s.length() < 38) return INVPARM;
                if (!s.substring(28, 38).equals(timestamps.get(s.substring(0, 2)))) return TABEXP;
                return start(id, s);
            case SGO: case SGP: case SCE: case SCD: case SRC:
                return start(id, s);
            case GC: case GO: case GP: case CE: case CD: case RC:
                if (running != id - 1) return INVCALL;
                return get(id, out);
            case RGC:
                return OK;
            case FCH: return finishChip(s, out);
            case ENC: return encrypt(s, out);
            default: return NOFUNC;
        }
    }

    private int start(int id, String s) {
        running = id;
        input = s;
        step = 0;
        pin = null;
        aborted = false;
        deadline = System.currentTimeMillis() + WAIT_MS;
        return OK;
    }

    /** One get call of the running command: PROCESSING / NOTIFY while it goes on, else its final code. */
    private int get(int id, byte[] out) {
        int ret = proceed(id, out);
        if (ret != PROCESSING && ret != NOTIFY) running = -1;
        return ret;
    }

    private int proceed(int id, byte[] out) {
        if (aborted || device().testCancel() != 0) return pin != null ? pinEnd(CANCEL) : CANCEL;
        if (System.currentTimeMillis() > deadline) return pin != null ? pinEnd(TIMEOUT) : TIMEOUT;
        boolean card = Boolean.getBoolean("pax.icc.card");
        switch (id) {
            case GC:
                if (step++ == 0) return notify(out, "INSIRA OU PASSE O CARTAO");
                if (!card && !Boolean.getBoolean("pax.mag.swiped")) return waiting();
                return readCard(out, card);
            case GO:
                if (!card) return NOCARD;
                if (prop("pin") != null && (pin == null || pin.length() < prop("pin").length())) {
                    return typePin(key(input.substring(27, 29)));
                }
                return goOnChip(out);
            case GP: {
                String[] key = key(input.substring(1, 3));
                if (key == null) return ERRPIN;
                if (pin == null || pin.length() < prop("pin", "").length()) return typePin(key);
                pan = input.substring(37, 37 + Integer.parseInt(input.substring(35, 37)));
                return write(out, pinBlock(key) + key[0]);
            }
            case CE:
                if (input.charAt(2) == '1' && card) return write(out, "02");
                if (input.charAt(1) == '1' && Boolean.getBoolean("pax.mag.swiped")) return write(out, "01");
                return waiting();
            case CD:
                return card ? chipDirect(out) : NOCARD;
            default: // RC
                if (!card) return OK;
                return step++ == 0 ? notify(out, input.trim()) : waiting();
        }
    }

    private int waiting() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            return CANCEL;
        }
        return PROCESSING;
    }

    /** A PP_NOTIFY answer: the text is the output, which the caller shows. */
    private int notify(byte[] out, String text) {
        write(out, text);
        return NOTIFY;
    }

    /** PIN entry: starts, then the cardholder types one digit per call; after the last one it finishes. */
    private int typePin(String[] key) {
        if (key == null) return ERRPIN;
        if (pin == null) {
            pin = "";
            device().showMessage("DIGITE A SENHA", 2);
            int timeout = device().pinTimeoutMs();
            if (timeout > 0) deadline = System.currentTimeMillis() + timeout;
            return PROCESSING;
        }
        pin = prop("pin").substring(0, pin.length() + 1);
        device().pinEntered(pin.length());
        if (pin.length() == prop("pin").length()) device().showMessage("", 3);
        return waiting();
    }

    private int pinEnd(int code) {
        device().showMessage("", 3);
        return code;
    }

    /** The card's read: from its chip (card type 03) when in the slot, else from its magnetic stripe (00). */
    private int readCard(byte[] out, boolean chip) {
        String cardPan = prop("pan");
        if (cardPan == null) return DUMBCARD;
        pan = cardPan;
        String label = prop("label", "CREDITO");
        String apps = prop("apps");
        if (apps != null && apps.contains(",")) {
            String[] options = apps.split(",");
            int chosen = device().showMenu("SELECIONE", options) - 1; // the host answers 1-based, 0 = none
            if (chosen < 0 || chosen >= options.length) return CANCEL;
            label = options[chosen];
        }
        String expiry = prop("expiry", "");
        String track2 = prop("track2", cardPan + "=" + (expiry.length() >= 4 ? expiry.substring(0, 4) : "") + "201");
        String track1 = prop("track1", "");
        int sep = track2.indexOf('=');
        String serviceCode = sep >= 0 && track2.length() >= sep + 8 ? track2.substring(sep + 5, sep + 8) : "   ";
        // The first product asked for whose AID record was loaded gives the application type and record.
        String product = null;
        for (int at = 40; product == null && at + 4 <= 40 + 4 * Integer.parseInt(input.substring(38, 40)); at += 4) {
            if (applicationTypes.containsKey(input.substring(at, at + 4))) product = input.substring(at, at + 4);
        }
        // None asked for (any application): the first one loaded for the acquirer.
        if (input.startsWith("00", 38)) {
            product = applicationTypes.keySet().stream().filter(k -> k.startsWith(input.substring(0, 2))).sorted().findFirst().orElse(null);
        }
        String data = (chip ? "03" : "00") + "0" + (product != null ? applicationTypes.get(product) : input.substring(2, 4))
                + input.substring(0, 2) + (product != null ? product.substring(2) : "01")
                + String.format("%02d%-76s", track1.length(), track1)
                + String.format("%02d%-37s", track2.length(), track2)
                + String.format("%03d%-104s", 0, "")
                + String.format("%02d%-19s", cardPan.length(), cardPan) + "00"
                + String.format("%-16.16s", label) + serviceCode
                + String.format("%-26.26s", prop("name", "")) + String.format("%-6s", expiry)
                + String.format("%02d%-19s", 0, "") + "00000000" + "076";
        return write(out, String.format("%-342s", data));
    }

    private int goOnChip(byte[] out) {
        String[] key = key(input.substring(27, 29));
        boolean online = pin != null || input.charAt(25) == '1';
        String emv = emvTags(tagList(input, 112));
        String result = (online ? "2" : "0") + "0000" + (pin != null ? "1" : "0")
                + (pin != null && key != null ? pinBlock(key) + key[0] : String.format("%36s", ""))
                + String.format("%03d", emv.length() / 2) + emv + "000";
        return write(out, result);
    }

    /**
     * Input: host status (1, 0 = host reached), '0', the response code (2), the issuer's EMV data (byte count in 3
     * digits and hex), "000", then the tags to return (byte count in 3 digits and tags); all tags when absent.
     */
    private int finishChip(String s, byte[] out) {
        if (s.length() < 4) return INVPARM;
        boolean approved = s.charAt(0) == '0' && s.startsWith("00", 2);
        String tags = "";
        try {
            int at = 7 + 2 * Integer.parseInt(s.substring(4, 7)) + 3;
            tags = s.substring(at + 3, at + 3 + 2 * Integer.parseInt(s.substring(at, at + 3)));
        } catch (RuntimeException e) {
            tags = "";
        }
        String emv = emvTags(tags);
        return write(out, (approved ? "0" : "1") + String.format("%03d", emv.length() / 2) + emv + "00" + "000");
    }

    private int info(String id, byte[] out) {
        if (!id.startsWith("00")) {
            String ts = timestamps.get(id.substring(0, 2));
            return ts == null ? INVPARM : write(out, String.format("%-20s%-13s%s", "REDE " + id.substring(0, 2), "1.00", ts));
        }
        return write(out, String.format("%-20.20s%-19.19s%s%-20.20s%-4s%-16.16s%-20.20s", Build.MANUFACTURER,
                Build.MODEL, "0", Build.VERSION.RELEASE, "2.12", "PPCOMP STANDIN", System.getProperty("pax.sn", "")));
    }

    private int chipDirect(byte[] out) {
        String apdu = input.substring(5);
        String answer = apdu.startsWith("0084") ? hex(random(8)) + "9000" : "6D00";
        return write(out, String.format("%03d", answer.length() / 2) + answer);
    }

    /** The key variant the next DUKPT encryption uses. */
    synchronized int variant(int v) {
        if (v < 1 || v > 2) return INVPARM;
        variant = v;
        return OK;
    }

    private int encrypt(String s, byte[] out) {
        String[] key = key(s.substring(1, 3));
        if (key == null) return ERRPIN;
        String data = s.charAt(0) <= '1' ? s.substring(35, 51) : s.substring(6);
        byte[] k = unhex(key[1]);
        // ANSI X9.24 data key variants: byte 5 (request or both ways) or byte 3 (response) of each half.
        if (s.charAt(0) > '1' && variant > 0) for (int i = 0; i < 16; i += 8) k[i + (variant == 1 ? 5 : 3)] ^= (byte) 0xFF;
        variant = 0;
        String encrypted = hex(tdes(hex(k), unhex(data)));
        return write(out, s.charAt(0) <= '1' ? encrypted
                : key[0] + String.format("%03d", encrypted.length() / 2) + encrypted);
    }

    /** The "tags to return" list at the acquirer-data field of a go-on-chip input, lenient on short inputs. */
    private static String tagList(String s, int at) {
        try {
            int tagsAt = at + 3 + Integer.parseInt(s.substring(at, at + 3));
            int n = Integer.parseInt(s.substring(tagsAt, tagsAt + 3));
            return s.substring(tagsAt + 3, tagsAt + 3 + 2 * n);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The card's EMV tags (TLV in hex) whose tag is in the list; all of them for an empty list. */
    private static String emvTags(String list) {
        String tlv = prop("emv", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 4 <= tlv.length(); ) {
            int tagLen = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = tlv.substring(i, i + tagLen);
            int len = Integer.parseInt(tlv.substring(i + tagLen, i + tagLen + 2), 16);
            int end = i + tagLen + 2 + 2 * len;
            if (list.isEmpty() || containsTag(list, tag)) sb.append(tlv, i, end);
            i = end;
        }
        return sb.toString();
    }

    private static boolean containsTag(String list, String tag) {
        for (int i = 0; i < list.length(); ) {
            int tagLen = (Integer.parseInt(list.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            if (list.startsWith(tag, i) && tag.length() == tagLen) return true;
            i += tagLen;
        }
        return false;
    }

    /** ISO 9564 format 0 PIN block of the typed PIN and the card's PAN, encrypted with the key. */
    private String pinBlock(String[] key) {
        String pinField = String.format("0%d%s", pin.length(), pin) + "FFFFFFFFFFFFFF".substring(0, 14 - pin.length());
        String digits = pan.length() > 1 ? pan.substring(0, pan.length() - 1) : "";
        String panField = "0000" + String.format("%12s", digits.substring(Math.max(0, digits.length() - 12))).replace(' ', '0');
        byte[] block = unhex(pinField);
        byte[] panBytes = unhex(panField);
        for (int i = 0; i < 8; i++) block[i] ^= panBytes[i];
        return hex(tdes(key[1], block));
    }

    private static String[] key(String index) {
        String value = System.getProperty("ppcomp.dukpt." + index);
        return value == null ? null : value.split(":");
    }

    private static byte[] tdes(String keyHex, byte[] data) {
        try {
            byte[] k = unhex(keyHex);
            byte[] k24 = new byte[24];
            System.arraycopy(k, 0, k24, 0, 16);
            System.arraycopy(k, 0, k24, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private static String prop(String name) {
        return System.getProperty("ppcomp.card." + name);
    }

    private static String prop(String name, String otherwise) {
        return System.getProperty("ppcomp.card." + name, otherwise);
    }

    private static IDevice device() {
        return DeviceManager.getInstance().getIDevice();
    }

    private static int write(byte[] out, String text) {
        if (out != null) {
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(b, 0, out, 0, Math.min(b.length, out.length));
            if (b.length < out.length) out[b.length] = 0;
        }
        return OK;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
        return sb.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    // Serialized access: frames SYN, command (3 letters) and parameters, ETB, CRC-16 (CCITT, initial 0) of what
    // follows SYN up to ETB. The answer: the command, status (3 digits), and the call's output.
    private static final Map<String, int[]> SERIAL = new HashMap<>();
    static {
        SERIAL.put("OPN", new int[]{OPN}); SERIAL.put("CLO", new int[]{CLO}); SERIAL.put("GIN", new int[]{INF});
        SERIAL.put("GTS", new int[]{TMS}); SERIAL.put("GDU", new int[]{DKT}); SERIAL.put("TLI", new int[]{TLI});
        SERIAL.put("TLR", new int[]{TLR}); SERIAL.put("TLE", new int[]{TLE}); SERIAL.put("GCR", new int[]{SGC, GC});
        SERIAL.put("GOC", new int[]{SGO, GO}); SERIAL.put("GPN", new int[]{SGP, GP}); SERIAL.put("CKE", new int[]{SCE, CE});
        SERIAL.put("RMC", new int[]{SRC, RC}); SERIAL.put("ENB", new int[]{ENC});
    }

    synchronized int checkSerialization(byte[] frame) {
        if (frame.length > 0 && frame[0] == 0x18) return 0x04;
        int etb = -1;
        for (int i = 1; i < frame.length; i++) if (frame[i] == 0x17) { etb = i; break; }
        if (frame[0] != 0x16 || etb < 4 || etb + 2 >= frame.length) return 0x15;
        int crc = crc16(frame, 1, etb);
        if (((frame[etb + 1] & 0xFF) << 8 | (frame[etb + 2] & 0xFF)) != crc) return 0x15;
        serialCommand = java.util.Arrays.copyOfRange(frame, 1, etb);
        return 0x06;
    }

    int execSerialization(byte[] out) {
        String command = new String(serialCommand, StandardCharsets.ISO_8859_1);
        String name = command.substring(0, 3);
        String params = command.length() > 6 ? command.substring(6) : "";
        int[] ids = SERIAL.get(name);
        byte[] output = new byte[2048];
        int ret;
        if (ids == null) {
            ret = NOFUNC;
        } else if (ids[0] == OPN) {
            ret = message(OPN, "01".getBytes(), null);
        } else {
            ret = message(ids[0], params.getBytes(StandardCharsets.ISO_8859_1), output);
            if (ids.length > 1 && ret == OK) {
                do ret = message(ids[1], null, output); while (ret == PROCESSING || ret == NOTIFY);
            }
        }
        int n = 0;
        while (ret == OK && n < output.length && output[n] != 0) n++;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x16);
        byte[] body = (name + String.format("%03d%03d", ret, n)).getBytes(StandardCharsets.ISO_8859_1);
        frame.write(body, 0, body.length);
        frame.write(output, 0, n);
        frame.write(0x17);
        byte[] f = frame.toByteArray();
        int crc = crc16(f, 1, f.length - 1);
        frame.write(crc >> 8);
        frame.write(crc & 0xFF);
        f = frame.toByteArray();
        System.arraycopy(f, 0, out, 0, Math.min(f.length, out.length));
        return f.length;
    }

    private static int crc16(byte[] data, int from, int to) {
        int crc = 0;
        for (int i = from; i <= to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }
}
