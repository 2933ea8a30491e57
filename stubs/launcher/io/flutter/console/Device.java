// Stand-in for the Android device around the app, a PAX A910 (host side of the start command and of the tests): as the system
// does, it launches the activities the app starts and destroys those that finish, gives each TextureView its surface
// as the compositor would, and has a back camera (Robolectric's ShadowCamera) whose sensor sees a picture of a barcode
// made with zxing's writers, delivered as preview frames about 20 times a second while the camera previews; its
// media player plays any sound.
package io.flutter.console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class Device {
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private String format;
    private String text;
    private byte[] frame;
    private long lastFrame;

    public Device(boolean flash) {
        ShadowBuild.setModel("A910");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** Points the camera at a barcode of a zxing format (e.g. ITF, QR_CODE) showing the text, or at nothing. */
    public void show(String format, String text) throws WriterException {
        if (format != null) {
            new MultiFormatWriter().encode(text, BarcodeFormat.valueOf(format), 0, 0);
        }
        this.format = format;
        this.text = text;
        frame = null;
    }

    /** The activity launched last and still open, or null. */
    public Activity front() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Lets the device and the main looper run for the given time. */
    public void run(long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        do {
            tick();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
    }

    /** Runs what is due on the main looper, then does one round of the device's own work. */
    public void tick() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            activities.add(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        }
        boolean frameDue = System.currentTimeMillis() - lastFrame >= 50;
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            } else {
                visit(controller.get().getWindow().getDecorView(), frameDue);
            }
        }
        if (frameDue) {
            lastFrame = System.currentTimeMillis();
        }
    }

    private void visit(View view, boolean frameDue) throws WriterException {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visit(((ViewGroup) view).getChildAt(i), frameDue);
            }
        }
        if (view instanceof TextureView && !((TextureView) view).isAvailable()
                && ((TextureView) view).getSurfaceTextureListener() != null) {
            SurfaceTexture surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", surface);
            ((TextureView) view).getSurfaceTextureListener()
                    .onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
        if (view instanceof CameraPreview && frameDue && format != null) {
            CameraInstance instance = ((CameraPreview) view).getCameraInstance();
            CameraManager manager = instance == null ? null : ReflectionHelpers.callInstanceMethod(instance, "getCameraManager");
            Camera camera = manager == null ? null : manager.getCamera();
            if (camera != null && shadowOf(camera).isPreviewing() && !shadowOf(camera).isReleased()) {
                shadowOf(camera).invokePreviewCallback(frame(camera.getParameters().getPreviewSize()));
            }
        }
    }

    /** An NV21 preview frame: white, with the barcode drawn black in its middle half. */
    private byte[] frame(Camera.Size size) throws WriterException {
        if (frame == null || frame.length != size.width * size.height * 3 / 2) {
            BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.valueOf(format), size.width / 2, size.height / 2);
            frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
            Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y) && left + x >= 0 && left + x < size.width && top + y >= 0 && top + y < size.height) {
                        frame[(top + y) * size.width + left + x] = 0;
                    }
                }
            }
        }
        return frame;
    }
}
