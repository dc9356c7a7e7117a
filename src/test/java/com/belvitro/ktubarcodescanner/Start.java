/*
 * Starts the activity named by the app's launcher entry under Robolectric and prints its class
 * name, title, the three button labels, the version text and the URL loaded into the main WebView.
 * The class is resolved from the launch intent rather than named in the code, so this follows
 * whatever activity the manifest makes the launcher entry.
 */
package com.belvitro.ktubarcodescanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.talvano.ktucodescanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, as the device's launcher would, and prints what the
 * screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass fails with ClassCastException if the launcher entry names a class that is not
        // an Activity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // Work the activity posted during setup runs first, so the printed views show their state
        // after startup.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Started " + screen.getLocalClassName() + " (" + screen.getTitle() + ")");
        System.out.println("Buttons: " + text(screen, R.id.textViewConnect) + ", "
                + text(screen, R.id.textViewScan) + ", " + text(screen, R.id.textViewHelp));
        System.out.println("Version: " + text(screen, R.id.txtVersion));
        System.out.println("Manual: " + shadowOf((WebView) screen.findViewById(R.id.vebViewMain)).getLastLoadedUrl());
    }

    /**
     * Fails with ClassCastException if the id does not belong to a TextView, and with
     * NullPointerException if the view is not found.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
