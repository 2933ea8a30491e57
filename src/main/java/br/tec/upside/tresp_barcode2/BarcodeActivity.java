/*
 * Shows a landscape camera scanner limited to ITF barcodes, decoding continuously and handing
 * every frame result to the shared BarcodeEvent singleton rather than handling it here. onCreate
 * looks up the views, registers a ScanActionListener with BarcodeEvent so that pause, destroy and
 * status-text commands from the plugin reach this screen, then applies optional JSON settings from
 * the PARAMS extra before sizing the framing rectangle. Codes that BarcodeEvent passes on are
 * shown in the scanner's status text with a beep. The torch callbacks keep flashOn and the
 * flashlight button image in step with the camera.
 */
package br.tec.upside.tresp_barcode2;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.Size;
import com.journeyapps.barcodescanner.ViewfinderView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeActivity extends Activity implements DecoratedBarcodeView.TorchListener {
    private BarcodeView barcodeView;
    private BeepManager beepManager;
    private Button btnCancel;
    private DecoratedBarcodeView decoratedBarcodeView;
    private TextView statusMessage;
    private Button switchFlashlightButton;
    private ViewfinderView viewfinderView;
    /**
     * Holds the Configuration orientation read in onCreate before the landscape lock, and -1 until
     * then.
     */
    int orientation = -1;
    private boolean flashOn = false;
    /**
     * Taken from the singleton when the field is set, so each instance of this activity decodes
     * into the same ScanCallback, which keeps lastText across frames.
     */
    private BarcodeCallback callback = BarcodeEvent.getInstance().getCallback();
    /**
     * Default framing rectangle of 1200 by 300, used unless PARAMS gives barcodeView width or
     * heigth.
     */
    int barcodeViewWidth = 1200;
    int barcodeViewHeight = 300;

    /**
     * Cancel goes through BarcodeEvent so the registered ScanActionListener resets the shared
     * listeners before the screen finishes, rather than only closing the screen.
     */
    class CancelClickListener implements View.OnClickListener {
        public void onClick(View view) {
            BarcodeEvent.getInstance().onDestroy();
        }
    }

    /**
     * BarcodeEvent calls this to reach the activity, because the plugin holds no reference to it.
     */
    class ScanActionListener implements BarcodeActionListener {
        public void onPause() {
            BarcodeActivity.this.onPause();
        }

        /**
         * Reached only for codes that differ from the last one, so repeated frames of the same
         * barcode beep once.
         */
        public void onRead(String code) {
            BarcodeActivity.this.decoratedBarcodeView.setStatusText(code);
            BarcodeActivity.this.beepManager.playBeepSoundAndVibrate();
        }

        /**
         * reset runs before finish, so a later start begins with no remembered code and no
         * listener that points at this closed screen.
         */
        public void onDestroy() {
            BarcodeEvent.getInstance().reset();
            BarcodeActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            BarcodeActivity.this.finish();
        }

        public void setStatusMessage(String message) {
            // The TextView is changed through runOnUiThread, since views may only be touched on
            // the UI thread.
            BarcodeActivity.this.runOnUiThread(new StatusMessageRunnable(message));
        }

        /**
         * Carries the message so the update can run later on the UI thread.
         */
        class StatusMessageRunnable implements Runnable {
            private final String text;

            StatusMessageRunnable(String text) {
                this.text = text;
            }

            public void run() {
                BarcodeActivity.this.statusMessage.setText(this.text);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_barcode);
        getActionBar().hide();
        this.orientation = getResources().getConfiguration().orientation;
        // Orientation stays locked while scanning; both close paths set it back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        this.decoratedBarcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Only the ITF format is decoded; any other barcode type is ignored.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.ITF);
        this.decoratedBarcodeView.initializeFromIntent(getIntent());
        // Set after initializeFromIntent, so this ITF-only decoder replaces any decoder set up
        // from the intent.
        this.decoratedBarcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Continuous mode keeps reporting the same code on every frame; BarcodeEvent filters the
        // repeats.
        this.decoratedBarcodeView.decodeContinuous(this.callback);
        this.decoratedBarcodeView.setTorchListener(this);
        this.switchFlashlightButton = findViewById(R.id.switch_flashlight);
        this.btnCancel = findViewById(R.id.btnCancel);
        this.statusMessage = findViewById(R.id.zxing_status_view);
        this.barcodeView = findViewById(R.id.zxing_barcode_surface);
        this.viewfinderView = findViewById(R.id.zxing_viewfinder_view);
        this.btnCancel.setOnClickListener(new CancelClickListener());
        if (!hasFlash()) {
            this.switchFlashlightButton.setVisibility(View.GONE);
        }
        this.beepManager = new BeepManager(this);
        // Done after the views are found, since the listener's methods use them; it replaces any
        // listener left by an earlier screen.
        BarcodeEvent.getInstance().setActionListener(new ScanActionListener());
        // Optional UI settings passed by the plugin as a JSON string
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The empty default also covers a launch without PARAMS or with a null value, so both
            // skip the JSON block.
            String params = extras.getString("PARAMS", "");
            if (!params.isEmpty()) {
                try {
                    JSONObject json = new JSONObject(params);
                    if (json.has("statusMessage")) {
                        this.statusMessage.setText(json.getString("statusMessage"));
                    }
                    // For example,
                    // {"barcodeView":{"width":800,"heigth":200,"lineColor":"#FF0000"}} gives an
                    // 800 by 200 frame with a red scan line, and keys that are left out keep the
                    // defaults.
                    if (json.has("barcodeView")) {
                        if (json.getJSONObject("barcodeView").has("width")) {
                            this.barcodeViewWidth = json.getJSONObject("barcodeView").getInt("width");
                        }
                        if (json.getJSONObject("barcodeView").has("heigth")) {
                            this.barcodeViewHeight = json.getJSONObject("barcodeView").getInt("heigth");
                        }
                        if (json.getJSONObject("barcodeView").has("lineColor")) {
                            // ViewfinderView reads its laser colour once, from its attributes, into a final field.
                            Field laserColor = ViewfinderView.class.getDeclaredField("laserColor");
                            laserColor.setAccessible(true);
                            // Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name.
                            laserColor.setInt(this.viewfinderView, Color.parseColor(json.getJSONObject("barcodeView")
                                    .getString("lineColor")));
                        }
                    }
                    if (json.has("buttonCancel") && json.getJSONObject("buttonCancel").has("text")) {
                        this.btnCancel.setText(json.getJSONObject("buttonCancel").getString("text"));
                    }
                } catch (JSONException | ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs with or without PARAMS, so the frame always gets either the defaults or the values
        // read above.
        this.barcodeView.setFramingRectSize(new Size(this.barcodeViewWidth, this.barcodeViewHeight));
    }

    /**
     * The camera preview runs only while the activity is resumed.
     */
    protected void onResume() {
        super.onResume();
        this.decoratedBarcodeView.resume();
    }

    /**
     * Also reached through ScanActionListener when the plugin sends pause, which stops the
     * preview.
     */
    protected void onPause() {
        super.onPause();
        this.decoratedBarcodeView.pause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Restores portrait even when the activity is closed by some path other than
        // ScanActionListener.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * The back key also closes through BarcodeEvent, as the cancel button does, so the shared
     * state is reset before the activity finishes.
     */
    public void onBackPressed() {
        // BarcodeEvent is told first, so the shared state is reset before the default back
        // handling runs.
        BarcodeEvent.getInstance().onDestroy();
        super.onBackPressed();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys the scanner view consumes stop here, and the rest get the default handling.
        return this.decoratedBarcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * flashOn is not changed here but in the torch callbacks, so it reflects what the view
     * reports.
     */
    public void switchFlashlight(View view) {
        if (!this.flashOn) {
            this.decoratedBarcodeView.setTorchOn();
        } else {
            this.decoratedBarcodeView.setTorchOff();
        }
    }

    /**
     * Called by DecoratedBarcodeView once the torch changes state; it swaps the button icon to
     * match.
     */
    public void onTorchOn() {
        this.flashOn = true;
        this.switchFlashlightButton.setBackgroundDrawable(getDrawable(R.drawable.flash));
    }

    public void onTorchOff() {
        this.flashOn = false;
        this.switchFlashlightButton.setBackgroundDrawable(getDrawable(R.drawable.flash_off));
    }
}
