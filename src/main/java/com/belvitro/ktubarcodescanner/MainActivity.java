/*
 * Runs a scan-and-answer screen that writes to Firebase Realtime Database. A CONNECT scan sets
 * uniqueCode, the key under which answers are stored. A SCAN scan records a barcode, opens the
 * system speech recognizer and, in onActivityResult, writes the barcode and the first spoken
 * result as one string under that key. Both buttons open the same camera dialog from
 * showCameraDialog, and the shared onlyCodeData flag, set by the button just before, decides which
 * field the first detected barcode fills. After each sent answer the dialog reopens, so scanning
 * and speaking repeat until the dialog is cancelled or speech returns no result. A bundled HTML
 * manual, a one-time button tutorial and a double back press to exit round out the screen.
 */
package com.belvitro.ktubarcodescanner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.talvano.ktucodescanner.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Serves both as the SharedPreferences file name and as the boolean key inside it that marks
     * the tutorial as already shown.
     */
    private static final String SHOWCASE_ID = "Sequence Showcase";
    private static final int REQUEST_CODE_SPEECH_INPUT = 1;
    ImageButton btnScan, btnConnect, btnHelp;
    private final Activity mActivity = this;
    private CameraManager cameraManager;
    String cameraId;
    /**
     * Local mirror of the torch state, since setTorchMode is only told the wanted state and
     * nothing here reads the current one back.
     */
    private boolean torchOn;
    private static final int REQUEST_CAMERA_PERMISSION_FLASH = 205;




    /**
     * Starts at 0, so the very first back press always falls into the toast branch.
     */
    long lastBackPressTime;


    TextView textViewVersionNumber;
    WebView webViewMain;

    /**
     * Read by the detector callback: true stores the next scan as the connect key, false treats it
     * as an answer barcode followed by speech input.
     */
    boolean onlyCodeData=false;

    private DatabaseReference rootReference;
    private FirebaseDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);



        // All writes go to direct children of this root reference, one child per connect code.
        database = FirebaseDatabase.getInstance();
        rootReference = database.getReference();
        
        // The result of this request arrives with code 0, which onRequestPermissionsResult does
        // not act on.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);


        btnScan = findViewById(R.id.btnScan);
        btnConnect = findViewById(R.id.btnConnect);
        btnHelp = findViewById(R.id.btnHelp);
        textViewVersionNumber=findViewById(R.id.txtVersion);
        textViewVersionNumber.setText("21.0.0");
        speechToText = SpeechRecognizer.createSpeechRecognizer(this);
        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());


        //flashlight
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);

        webViewMain = findViewById(R.id.vebViewMain);

        // Waits 500 ms before the first tutorial step, and only on the first launch.
        showTutorSequence(500);
        webViewMain.setWebViewClient(new MyWebViewClient());
        // The same asset is loaded again in the help dialog, so both places show one manual.
        webViewMain.loadUrl("file:///android_asset/ktu_scanner_manual.html");//open html from assets

        btnConnect.setOnClickListener(v -> {
            // Must be set before the dialog opens, because the detector reads it when the first
            // barcode arrives.
            onlyCodeData=true;
            showCameraDialog();

        });

        btnHelp.setOnClickListener(view -> {
                    //alertDialog for open html
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.app_name);

                    // A fresh WebView is created on each click, so each help dialog loads the
                    // manual anew.
                    WebView wv = new WebView(this);

                    wv.setWebViewClient(new MyWebViewClient());

                    wv.loadUrl("file:///android_asset/ktu_scanner_manual.html");
                    builder.setView(wv);

                    // The empty listener still gives an OK button; AlertDialog closes itself when
                    // it is pressed.
                    builder.setPositiveButton("OK", (dialog, which) -> {
                    });
                    builder.show();
        });

        btnScan.setOnClickListener(v -> {
            // Switches the next detection to answer mode; uniqueCode from an earlier CONNECT scan
            // is kept.
            onlyCodeData=false;
            showCameraDialog();     //opens popup


        }); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The request code must match the one that startVoiceRecognition passes to
        // startActivityForResult, or the spoken answer is never sent.
        if (requestCode == REQUEST_CODE_SPEECH_INPUT
                && resultCode == Activity.RESULT_OK
                && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Without a CONNECT code the key is empty, and its child would be the database root.
            if (uniqueCode.isEmpty()) {
                Toast.makeText(this, "Use CONNECT button to scan the connect code first", Toast.LENGTH_SHORT).show();
                return;
            }

            // Joins the scanned value and the top recognition hypothesis with one space; for
            // example, barcode "4006381333931" and spoken "yes" under key "2107113" write
            // "4006381333931 yes" to child "2107113".
            sendDataToPortal(uniqueCode,answerBarcode+" "+results.get(0));

            // Reopening the scanner with onlyCodeData still false continues the scan, speak, send
            // cycle for the next code.
            showCameraDialog();//opens popup
        }
    }

    private void sendDataToPortal(String key, String value) {
        // Because setValue replaces whatever is stored at this child, each new answer overwrites
        // the previous one for the same connect code.
        DatabaseReference newChildRef = rootReference.child(key);

        newChildRef.setValue(value)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // Success is only logged to standard output; the user sees a message only
                        // on failure.
                        System.out.println("Node created successfully.");
                    } else {
                        System.out.println("Failed to create node.");
                        Toast.makeText(this, "Failed to send the data to the portal", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Exits only if the previous press was under 2000 ms ago; for example, presses at 10,000
        // and 11,500 ms give 12,000 > 11,500 and exit, while a second press at 12,500 shows the
        // toast again.
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
            try {
                killProcessesAround(mActivity);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // finishAffinity closes the activities of this task before System.exit ends the
            // remaining process.
            finishAffinity();
            System.exit(0);
        } else {
            Toast.makeText(this, "Press again to exit!", Toast.LENGTH_SHORT).show();

        }

        // Updated on every press, including the one that shows the toast, so the two-second window
        // always counts from the latest press.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false makes the WebView load any link in place instead of handing it to
            // another app.
            return false;
        }
    }

    String answerBarcode="";
    /**
     * Stays empty until a CONNECT scan, which is what the guard in onActivityResult checks.
     */
    String uniqueCode="";
    CameraSource cameraSource;
    SurfaceView surfaceView;

    public void showCameraDialog() {
        // Each call builds a new dialog, detector and camera source, replacing the cameraSource
        // field that startCameraOrRequestPermission and the callbacks use.
        Dialog dialogCodeScanner = new Dialog(this);

        dialogCodeScanner.setContentView(R.layout.scan_barcode_dialog);
        FloatingActionButton fabFlash = dialogCodeScanner.findViewById(R.id.fab_flash);
        fabFlash.setVisibility(View.GONE);

        fabFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkCameraPermission()) {
                   toggleFlashlightOrCheckState();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA},
                            REQUEST_CAMERA_PERMISSION);
                }
            }
        });


        //Changing the height and width for dialog
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialogCodeScanner.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        // A fixed height of 1500 pixels, with the width matching the screen; these copied
        // attributes are applied only after show() at the end of the method.
        params.height = 1500;
        params.gravity = Gravity.NO_GRAVITY;

        ///QRcode scanner logic
        surfaceView = dialogCodeScanner.findViewById(R.id.cameraSurfaceView);

        //Initialize barcode detector
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();

        //Initialize camera source
        cameraSource = new CameraSource.Builder(this, barcodeDetector)
                .setAutoFocusEnabled(true)
                .build();

        // Closing the dialog without a scan still frees the camera source and its detector.
        dialogCodeScanner.setOnCancelListener(dialog -> cameraSource.release());

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // The camera can only start once the preview surface exists, so start-up waits for
                // this callback.
                startCameraOrRequestPermission();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stops the preview when the surface goes away, for example when the dialog is
                // dismissed.
                cameraSource.stop();
            }
        });


        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Frames without any barcode are ignored, so the dialog stays open until something
                // is detected.
                if (barcodes.size() != 0) {


                    // Detections are delivered off the UI thread, so fields, toasts and the dialog
                    // are handled inside runOnUiThread.
                    runOnUiThread(() -> {
                        // Later frames may queue more tasks before the first closes the dialog.
                        if (!dialogCodeScanner.isShowing()) {
                            return;
                        }

                        if(!onlyCodeData) {
                            // Only the first detected item is used when a frame holds several
                            // barcodes.
                            answerBarcode=barcodes.valueAt(0).displayValue;

Toast.makeText(getApplicationContext(), "Use SCAN button to scan and send the data to the portal",Toast.LENGTH_SHORT).show();
                            // The spoken answer comes back through onActivityResult, which sends
                            // it together with this barcode.
                            startVoiceRecognition();

                        }
                        else {

                            // Dots and hyphens are stripped because this value becomes a Realtime
                            // Database child key, and keys may not contain '.', '#', '$', '[', ']',
                            // '/' or control characters, which go too. For example, "21.07-113"
                            // becomes "2107113".
                            uniqueCode = barcodes.valueAt(0).displayValue.replaceAll("[.#$\\[\\]/\\p{Cntrl}-]", "");
                            // Shows the cleaned key so the user can see which code the answers
                            // will be stored under.
                            Toast.makeText(getApplicationContext()," "+uniqueCode,Toast.LENGTH_SHORT).show();

                        }


                        cameraSource.release();
                        cameraSource.stop();
                        dialogCodeScanner.dismiss();
                    });

                }
            }
        });
        dialogCodeScanner.show();
        dialogCodeScanner.getWindow().setAttributes(params);
    }

    private boolean checkCameraPermission() {
        // Used by the flash button, which asks for the camera permission when this returns false.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED;
    }

SpeechRecognizer speechToText;

/**
 * Uses the free-form language model and the recognizer's default language, and needs a recognizer
 * activity present on the device.
 */
private void startVoiceRecognition()
{
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

    // This request code pairs with the check in onActivityResult.
    startActivityForResult(intent, REQUEST_CODE_SPEECH_INPUT);

}

    /**
     * Takes the first camera id the system lists, stores it in cameraId for toggleFlashlight, and
     * toggles only when that camera reports a flash unit; with no camera or no flash nothing
     * changes.
     */
    private void toggleFlashlightOrCheckState() {

        try {
            String[] cameraIdList = cameraManager.getCameraIdList();

            if (cameraIdList.length > 0) {
                cameraId = cameraIdList[0];
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Boolean flashAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);

                if (flashAvailable != null && flashAvailable) {


                    if (Boolean.FALSE.equals(
                            cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
        Log.d("Flashlight", "Flashlight is currently ON");

        Toast.makeText(getApplicationContext(),"on", Toast.LENGTH_SHORT).show();
                        toggleFlashlight();
                    } else {

                        Log.d("Flashlight", "Flashlight is currently OFF");

                            toggleFlashlight();                       }

                    }
            }

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void toggleFlashlight() {
        try {

            // Asks for the opposite of the tracked state, so the first call turns the torch on.
            cameraManager.setTorchMode(cameraId, !torchOn);
            // Runs only if setTorchMode did not throw, so a failed call leaves torchOn unchanged.
            torchOn = !torchOn;
        } catch (CameraAccessException e) {
            e.printStackTrace();

        }
    }
    /**
     * Shared by the flash button and the camera start-up, so a grant from either path starts the
     * camera rather than the torch.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 201;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // grantResults can be empty when the request is interrupted, which counts here as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraOrRequestPermission(); // Permission granted, start the camera
            } else {
                // Permission denied, handle the denial scenario
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }
    //Start the camera, or request camera permission

    private void startCameraOrRequestPermission() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // Starts the preview on the surface of the most recently built dialog; an
                // IOException is caught below and shown as a toast.
                cameraSource.start(surfaceView.getHolder());
            } else {
                // With this request code, a grant leads onRequestPermissionsResult to start the
                // camera.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Camera could not start", Toast.LENGTH_SHORT).show();
        }

    }

        //kills the app's other processes, except the one running this activity

        private static void killProcessesAround (Activity activity)
                throws PackageManager.NameNotFoundException {
            // Only processes whose names start with the application's process name are matched, so
            // a process such as the base name followed by ":remote" is killed while the one
            // hosting this activity is skipped.
            android.app.ActivityManager am =
                    (android.app.ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

            String myProcName = activity.getApplicationInfo().processName;
            String ignoreProcName = activity.getPackageManager().
                    getActivityInfo(activity.getComponentName(), 0).processName;

            for (android.app.ActivityManager.RunningAppProcessInfo procInfo : am.getRunningAppProcesses())
                if (procInfo.processName.startsWith(myProcName)
                        && !procInfo.processName.equals(ignoreProcName))
                    android.os.Process.killProcess(procInfo.pid);
        }

    private void showTutorSequence(int startDelay) {
        // The flag is written before the first step appears, so the tutorial never shows again
        // even if the app is closed mid-tour.
        SharedPreferences preferences = getSharedPreferences(SHOWCASE_ID, MODE_PRIVATE);
        if (!preferences.getBoolean(SHOWCASE_ID, false)) {
            preferences.edit().putBoolean(SHOWCASE_ID, true).apply();
            // Posting through btnConnect runs the first step on the UI thread after startDelay
            // milliseconds.
            btnConnect.postDelayed(() -> showTutorStep(0), startDelay);
        }
    }

    //points out CONNECT, SCAN and HELP in turn, each pressed while its line shows
    private void showTutorStep(int step) {
        // The order of buttons and lines must match, since one step index picks from both arrays.
        ImageButton[] buttons = {btnConnect, btnScan, btnHelp};
        String[] lines = {"Scan the connect code first: your answers are stored under it.",
                "Scan a code, then say your answer: both are sent to the portal.",
                "Show the manual."};
        // With three buttons, step 2 is the last one and gets OK instead of Next.
        boolean last = step == buttons.length - 1;
        // Pressing the button visually marks which control the dialog is describing, whose title
        // is that button's content description.
        buttons[step].setPressed(true);
        new AlertDialog.Builder(this)
                .setTitle(buttons[step].getContentDescription())
                .setMessage(lines[step])
                .setCancelable(false)
                .setPositiveButton(last ? "OK" : "Next", (dialog, which) -> {
                    // The highlight is cleared before the next step, so only one button looks
                    // pressed at a time.
                    buttons[step].setPressed(false);
                    if (!last) {
                        showTutorStep(step + 1);
                    }
                })
                .show();
    }}
