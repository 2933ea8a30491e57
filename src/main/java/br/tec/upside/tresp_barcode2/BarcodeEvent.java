/*
 * Process-wide singleton linking the scanner's continuous decode callback to two listeners. The
 * plugin's BarcodeListener sends codes back to Dart, and the activity's BarcodeActionListener
 * shows them and also takes pause, destroy and status-text commands. A code is passed on only
 * while a BarcodeListener is set, and reset clears both listeners and the remembered code between
 * scans.
 */
package br.tec.upside.tresp_barcode2;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

public class BarcodeEvent {
    private static BarcodeEvent instance;
    private BarcodeActionListener actionListener;
    private final BarcodeCallback callback = new ScanCallback();
    /**
     * Last code passed on, compared against every new frame; null after reset.
     */
    private String lastText;
    private BarcodeListener listener;

    class ScanCallback implements BarcodeCallback {
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }

        public void barcodeResult(BarcodeResult result) {
            // Continuous decoding reports the same code on many frames; only text that differs
            // from the previous read is passed on. This way each code fires once until reset; a read
            // after reset, before a new listener, is not remembered.
            if (BarcodeEvent.this.listener != null && result.getText() != null
                    && !result.getText().equals(BarcodeEvent.this.lastText)) {
                BarcodeEvent.this.lastText = result.getText();
                if (BarcodeEvent.this.listener != null) {
                    BarcodeEvent.this.listener.onRead(BarcodeEvent.this.lastText);
                }
                if (BarcodeEvent.this.actionListener != null) {
                    BarcodeEvent.this.actionListener.onRead(BarcodeEvent.this.lastText);
                }
            }
        }
    }

    private BarcodeEvent() {
    }

    /**
     * Created lazily on first use and then shared by the plugin, the activity and the callback.
     */
    public static BarcodeEvent getInstance() {
        if (instance == null) {
            instance = new BarcodeEvent();
        }
        return instance;
    }

    public void setListener(BarcodeListener listener) {
        this.listener = listener;
    }

    public void setActionListener(BarcodeActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public BarcodeCallback getCallback() {
        return this.callback;
    }

    /**
     * This and the two commands below do nothing when no scanner screen has registered.
     */
    public void onPause() {
        if (this.actionListener != null) {
            this.actionListener.onPause();
        }
    }

    public void onDestroy() {
        if (this.actionListener != null) {
            this.actionListener.onDestroy();
        }
    }

    public void setStatusMessage(String message) {
        if (this.actionListener != null) {
            this.actionListener.setStatusMessage(message);
        }
    }

    /**
     * Called from the activity's close path, so the next start must register new listeners before
     * any read is passed on.
     */
    public void reset() {
        this.actionListener = null;
        this.listener = null;
        this.lastText = null;
    }
}
