// Stand-in for the native library PPCompAndroid behind PPCompAndroid's native methods (a device library that cannot
// be had here): a Robolectric shadow, registered in src/test/resources/robolectric.properties, handing each call
// to the pinpad stand-in Pinpad.
package ppcomp.standin;

import br.com.talrezo.ppcompandroid.PPCompAndroid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PPCompAndroid.class, isInAndroidSdk = false)
public class ShadowPPCompAndroid {
    static final Pinpad pinpad = new Pinpad();
    private static String libVersion = "";

    @Implementation
    protected static int ppInit(String version, String date, int isBlocking) {
        libVersion = version + " " + date;
        return 0;
    }

    @Implementation
    public static String emvVersion() {
        return "PP-COMP stand-in " + libVersion;
    }

    @Implementation
    protected static int ppcompMsg(int id, byte[] inBuf, byte[] outBuf) {
        return pinpad.message(id, inBuf, outBuf);
    }

    @Implementation
    protected static int ppcompCheckSerialization(byte[] buffer) {
        return pinpad.checkSerialization(buffer);
    }

    @Implementation
    protected static int ppcompExecSerialization(byte[] buffer) {
        return pinpad.execSerialization(buffer);
    }

    @Implementation
    protected static int ppcompAbortSerializedCmd() {
        return pinpad.message(Pinpad.ABR, null, null);
    }
}
