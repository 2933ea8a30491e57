package br.com.talrezo.ppcompandroid;

/**
 * Where the pinpad is: Internal is the terminal's own PP-COMP library, External a pinpad on the
 * UART whose bytes are passed through unframed.
 */
public class Content {
    public enum PinpadType { Internal, External }

    private static PinpadType pinpadType = PinpadType.Internal;

    public static PinpadType getPinpadType() {
        return pinpadType;
    }

    public static void setPinpadType(PinpadType type) {
        pinpadType = type;
    }
}
