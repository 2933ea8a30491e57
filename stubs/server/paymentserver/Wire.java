// Stand-in for the payment server (part of it): the text layout of the EMV commands exchanged with the terminal.
package paymentserver;

import java.nio.charset.StandardCharsets;

/** Fields as the terminal's command classes lay them out: fixed-width numbers and texts, length-prefixed values. */
final class Wire {
    private Wire() {}

    static String num(long value, int width) {
        return pad(Long.toString(value), width, '0', true);
    }

    static String text(String value, int width) {
        return pad(value, width, '0', true);
    }

    static String textRight(String value, int width) {
        return pad(value, width, ' ', false);
    }

    /** A value preceded by its length in lengthWidth digits, counted in the bytes the terminal reads. */
    static String dyn(String value, int lengthWidth) {
        return num(value.getBytes(StandardCharsets.UTF_8).length, lengthWidth) + value;
    }

    /** A value preceded by the count of its multiplier-sized segments. */
    static String segment(String value, int lengthWidth, int multiplier) {
        return num(value.length() / multiplier, lengthWidth) + value;
    }

    private static String pad(String value, int width, char c, boolean left) {
        if (value.length() >= width) return value;
        String fill = String.valueOf(c).repeat(width - value.length());
        return left ? fill + value : value + fill;
    }

    /** Reads a frame sent by the terminal field by field; one byte is one character. */
    static final class Reader {
        private final String s;
        private int pos;

        Reader(byte[] frame) {
            this.s = new String(frame, StandardCharsets.ISO_8859_1);
        }

        String take(int n) {
            int end = Math.min(s.length(), pos + n);
            String part = s.substring(pos, end);
            pos = end;
            return part;
        }

        long number(int n) {
            String part = take(n).trim();
            return part.isEmpty() ? 0 : Long.parseLong(part);
        }

        int version() {
            return take(1).isEmpty() ? 0 : s.charAt(pos - 1);
        }

        String dyn(int lengthWidth) {
            if (remaining() < lengthWidth) return "";
            return take((int) number(lengthWidth));
        }

        String rest() {
            return take(remaining());
        }

        int remaining() {
            return s.length() - pos;
        }
    }

    /** The terminal's answer to a command: a status byte followed by the output of the pinpad. */
    record Status(int code, String data) {
        static Status of(byte[] frame) {
            if (frame.length == 0) return new Status(-1, "");
            return new Status(frame[0] & 0xff, new String(frame, 1, frame.length - 1, StandardCharsets.ISO_8859_1));
        }

        boolean ok() {
            return code == 0;
        }
    }
}
