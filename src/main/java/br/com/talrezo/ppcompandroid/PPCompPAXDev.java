package br.com.talrezo.ppcompandroid;

import android.content.Context;

import br.com.talrezo.bibliotecapinpad.TecladoPINVirtual;

import com.pax.jemv.device.IDevice;

/**
 * The host device of the PP-COMP library: the library calls it back to show messages and menus,
 * to report the PIN digits typed and to ask whether the running call is to be cancelled. Each
 * call goes to the application's IPPCompListener.
 */
public class PPCompPAXDev implements IDevice {

    private static final PPCompPAXDev instance = new PPCompPAXDev();

    private Context context;
    private PPCompAndroid.IPPCompListener ppCompListener;
    private TecladoPINVirtual tecladoPINVirtual;
    /** Shown when PIN entry starts in place of the library's own text, when set. */
    private String pinText;
    private int pinTOmilisec;
    /** Set by iCancelPIN; the running PIN entry ends as cancelled, and the next one clears it. */
    private volatile boolean pinCanceled;

    public static PPCompPAXDev getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setPPCompListener(PPCompAndroid.IPPCompListener listener) {
        this.ppCompListener = listener;
    }

    public boolean informaTecladoPINVirtual(TecladoPINVirtual tecladoPINVirtual) {
        this.tecladoPINVirtual = tecladoPINVirtual;
        return tecladoPINVirtual != null;
    }

    public void setPinText(String pinText) {
        this.pinText = pinText;
    }

    public void setPinTOmilisec(int pinTOmilisec) {
        this.pinTOmilisec = pinTOmilisec;
    }

    public void iCancelPIN() {
        pinCanceled = true;
    }

    @Override
    public int showMessage(String message, int type) {
        PPCompAndroid.MessageType messageType = PPCompAndroid.MessageType.values()[type];
        if (messageType == PPCompAndroid.MessageType.PINStarted) {
            pinCanceled = false;
            if (pinText != null && !pinText.isEmpty()) message = pinText;
        }
        return ppCompListener == null ? 0 : ppCompListener.message(message, messageType);
    }

    @Override
    public int showMenu(String title, String[] options) {
        return ppCompListener == null ? 0 : ppCompListener.menu(title, options, options.length);
    }

    @Override
    public int pinEntered(int digits) {
        return ppCompListener == null ? 0 : ppCompListener.pindata("", digits);
    }

    @Override
    public int testCancel() {
        if (pinCanceled) return 1;
        return ppCompListener == null ? 0 : ppCompListener.testCancel();
    }

    @Override
    public int pinTimeoutMs() {
        return pinTOmilisec;
    }
}
