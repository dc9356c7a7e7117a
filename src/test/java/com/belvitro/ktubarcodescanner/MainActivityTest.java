/*
 * Exercises MainActivity end to end under Robolectric by clicking its buttons, calling its
 * permission and activity-result callbacks and checking toasts, dialogs and the key-value map that
 * DatabaseReference.setValue writes into. Each test starts the activity through launch(). The
 * camera tests first fire the preview surface callbacks with surfaceCreated() and then push a QR
 * frame through the camera with showCode(). That frame has to be scanned before the activity can
 * close its scanner dialog, keep a key or ask for speech. A scan is stored only after a CONNECT
 * scan has set the key.
 */
package com.belvitro.ktubarcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.firebase.database.FirebaseDatabase;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvano.ktucodescanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The asset URL that both the main screen's WebView and the help dialog are expected to load.
     */
    private static final String MANUAL = "file:///android_asset/ktu_scanner_manual.html";

    /**
     * Registers a back-facing camera at index 0 so the activity's CameraSource finds one to open,
     * then starts the activity the way the launcher would and runs whatever it posted to the main
     * looper.
     */
    private MainActivity launch() {
        Camera.CameraInfo backCamera = new Camera.CameraInfo();
        backCamera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, backCamera);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsVersionManualAndAsksForTheMicrophone() throws Exception {
        MainActivity activity = launch();

        assertEquals("21.0.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
        assertEquals(MANUAL, shadowOf((WebView) activity.findViewById(R.id.vebViewMain)).getLastLoadedUrl());
        // Reading the asset proves the manual URL points at a packaged, non-empty file.
        assertTrue(activity.getAssets().open("ktu_scanner_manual.html").available() > 0);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void helpShowsTheManualInADialog() {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnHelp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The manual WebView is read as the first child of the dialog's custom-view container.
        WebView manual = (WebView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(MANUAL, shadowOf(manual).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void connectAsksForTheCameraAndKeepsTheScannedCodeAsTheKey() throws Exception {
        MainActivity activity = launch();

        activity.findViewById(R.id.btnConnect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The camera permission request happens only once the preview surface exists, so it is
        // checked after the surface callbacks have fired.
        surfaceCreated(dialog);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The request code is passed as given; a denial must only toast and leave the dialog open
        // for the retry below.
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());

        // The shadow permission is granted before the callback so that the activity's own
        // permission check also passes when it starts the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        showCode(activity, dialog, "21.07-113");

        // The dot and dash are stripped from the scanned text: "21.07-113" becomes the key
        // "2107113", which the toast then shows after a leading space.
        assertEquals("2107113", activity.uniqueCode);
        assertEquals(" 2107113", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWritesTheCodeAndTheSpokenAnswerUnderTheKey() throws Exception {
        MainActivity activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.btnScan).performClick();
        surfaceCreated(ShadowDialog.getLatestDialog());
        // This scan happens before any CONNECT scan, so there is no key yet and the spoken answer
        // must not be stored.
        showCode(activity, ShadowDialog.getLatestDialog(), "B7");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("absent"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FirebaseDatabase.getInstance().data.containsValue("B7 absent"));
        assertEquals("Use CONNECT button to scan the connect code first", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnConnect).performClick();
        surfaceCreated(ShadowDialog.getLatestDialog());
        showCode(activity, ShadowDialog.getLatestDialog(), "21.07-113");

        activity.findViewById(R.id.btnScan).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();
        surfaceCreated(scanner);
        showCode(activity, scanner, "A12");
        Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());

        // A cancelled recognition with no data stores nothing, and the scanner dialog stays the
        // latest one because no new one was opened.
        shadowOf(activity).receiveResult(speech, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> stored = FirebaseDatabase.getInstance().data;
        assertFalse(stored.containsKey("/2107113"));
        assertSame(scanner, ShadowDialog.getLatestDialog());

        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Standard output is captured so the success message printed by the write can be checked,
        // and it is restored in finally even if a result callback throws.
        System.setOut(new PrintStream(printed, true));
        try {
            shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("present"))));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(stdout);
        }
        // The root reference has the path "", so child("2107113") writes under "/2107113", and the
        // value joins the code and the answer with one space.
        assertEquals("A12 present", stored.get("/2107113"));
        assertTrue(printed.toString().contains("Node created successfully."));
        // After a stored scan, a fresh scanner dialog is open for the next code.
        assertNotSame(scanner, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backExitsOnlyOnASecondPressWithinTwoSeconds() {
        MainActivity activity = launch();
        activity.getApplicationInfo().processName = activity.getPackageName();
        // The clock is pinned and never advanced, so the second press comes 0 ms after the first,
        // well inside the two-second window.
        SystemClock.setCurrentTimeMillis(10000);

        activity.onBackPressed();
        assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A second press ends in System.exit(0). This manager turns the exit into an exception so
        // the JVM keeps running and the status can be checked. checkPermission is left empty so
        // that every other check passes, including removing the manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onBackPressed();
            // Reached only if the second press did not try to exit.
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstStartWalksThroughTheButtonsOnce() {
        launch();
        // The walkthrough is delayed, so nothing shows right after start; 500 ms of looper time
        // brings up the first step.
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Each step appears only after the previous one is confirmed, in this order.
        for (String word : new String[]{"CONNECT", "SCAN", "HELP"}) {
            AlertDialog step = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(word, ((TextView) step.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            step.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second launch in the same test must add no dialogs, so the walkthrough runs only once.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Robolectric does not create surfaces by itself, so each callback registered on the camera
     * preview's fake holder is called by hand; this is what starts the camera or the permission
     * request.
     */
    private static void surfaceCreated(Dialog dialog) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) dialog.findViewById(R.id.cameraSurfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** Feeds a preview frame holding a QR code of the text to the camera and waits for the dialog to close. */
    private static void showCode(MainActivity activity, Dialog dialog, String text) throws Exception {
        Camera camera = null;
        // The Camera field is found by its type, because CameraSource has no accessor for the open
        // camera.
        for (Field field : CameraSource.class.getDeclaredFields()) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                camera = (Camera) field.get(activity.cameraSource);
            }
        }
        Size size = activity.cameraSource.getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.getWidth(), size.getHeight());
        // The first buffer the source queued is filled in place so the preview callback receives
        // the buffer it expects back.
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        for (int y = 0; y < size.getHeight(); y++) {
            for (int x = 0; x < size.getWidth(); x++) {
                // Only the first width times height bytes, the luminance plane, are written in
                // row-major order: a dark module is 0 and a light one 255. A 640 by 480 preview,
                // for example, writes bytes 0 to 307199.
                frame[y * size.getWidth() + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Detection finishes on another thread and posts its result to the main looper, so this
        // polls at most 500 times 10 ms, about five seconds, before the final assert.
        for (int wait = 0; wait < 500 && dialog.isShowing(); wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }
}
