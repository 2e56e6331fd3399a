package com.brinodex.transportica;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app under Robolectric (its Application, then the launcher MainActivity) and
 * prints what the main screen shows; when it offers the update, presses Update and runs it against
 * the app server reached through -Dhttps.proxyHost/-Dhttps.proxyPort. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        print(main.get());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.findViewById(R.id.updateButton).performClick();
            UpdateApplicationActivity update = Robolectric.buildActivity(UpdateApplicationActivity.class,
                    shadowOf(main.get()).getNextStartedActivity()).setup().get();
            WithAppServer.waitUntil(update::isFinishing);
            System.out.println("Update: " + (Application.isFilesVersionOutdated(update) ? "failed" : "done")
                    + ", files: " + java.util.Arrays.toString(update.getFilesDir().list()));
            main.pause().resume();
            print(main.get());
        }
    }

    private static void print(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Screen: " + activity.getClass().getSimpleName()
                + ", update dialog: " + (dialog != null && dialog.isShowing() ? "shown" : "none")
                + ", WebView: " + shadowOf(activity.webView).getLastLoadedUrl());
    }
}
