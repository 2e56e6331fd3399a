/*
 * Robolectric tests of the app's smaller parts, each starting from a freshly set-up MainActivity.
 * They cover the launcher entry and start page, CustomDialog texts and buttons, call and
 * permission requests, device, resource, network and status-bar helpers, and the boot broadcast.
 * Each result is checked through Robolectric shadows rather than a device.
 */
package com.brinodex.transportica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    private MainActivity activity;

    @Before
    public void start() {
        // setup drives create, start and resume, so the WebView has already loaded its first page
        // and this activity is the current one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void theLauncherOpensTheMainScreen() {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertNotNull(Application.networkService);
        // The launch intent has no link extra, so the start page under the files directory is what
        // loads.
        assertEquals("file://" + activity.getFilesDir() + "/index.html", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void dialogsShowTheirTextsAndRunTheirButtons() {
        final List<String> clicked = new ArrayList<>();
        // Each button's listener records its name, so the list shows which buttons ran and in what
        // order.
        new CustomDialog("Title", "Text", "Yes", view -> clicked.add("yes"), "No", view -> clicked.add("no")).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Text", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertEquals("No", ((TextView) dialog.findViewById(R.id.negativeButton)).getText().toString());
        dialog.findViewById(R.id.positiveButton).performClick();
        dialog.findViewById(R.id.negativeButton).performClick();
        assertEquals("[yes, no]", clicked.toString());

        // The one-argument form builds the update dialog; its exit button finishes the current
        // activity.
        new CustomDialog("update").show();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callsNeedThePhonePermission() {
        ApplicationGlobals globals = ApplicationGlobals.getInstance();
        // Without the CALL_PHONE grant, makeCall returns false and requests the permission with
        // code 2453 instead of dialling.
        assertFalse(globals.makeCall("4912345"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2453, asked.requestCode);
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertFalse(Application.isPermissionGranted(Manifest.permission.CALL_PHONE));

        Application.requestPermission(Manifest.permission.READ_PHONE_STATE);
        // requestPermission uses its own request code, 666, distinct from makeCall's.
        assertEquals(666, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(Application.isPermissionGranted(Manifest.permission.CALL_PHONE));
        // Once the permission is granted, the call goes out as ACTION_CALL with a tel: URI, and a
        // plus sign is put before the number.
        assertTrue(globals.makeCall("4912345"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4912345", call.getDataString());
    }

    @Test
    public void deviceAndScreenHelpersAnswerFromTheDevice() {
        ApplicationGlobals globals = ApplicationGlobals.getInstance();
        // Two calls must agree: the id is stable within the process.
        assertEquals(ApplicationGlobals.getUniqueDeviceId(), ApplicationGlobals.getUniqueDeviceId());
        assertEquals(activity.getResources().getDisplayMetrics().density, globals.getDensity(), 0.001);
        assertEquals(MainActivity.class, globals.getCurrentActivityClass());
        assertEquals(R.layout.activity_main, globals.getResourceId("activity_main", "layout", activity.getPackageName()));
        assertEquals(R.layout.alert_dialog_update, Application.getResourceId("alert_dialog_update", "layout"));
        // An unknown resource name yields 0 rather than an exception.
        assertEquals(0, Application.getResourceId("no_such_layout", "layout"));

        assertTrue(globals.isNetworkAvailable());
        // Clearing the active network makes isNetworkAvailable report false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(globals.isNetworkAvailable());

        globals.setStatusBarColor(activity.getWindow(), Color.RED);
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        // Returns true when it could paint the current activity's window.
        assertTrue(ApplicationUI.paintStatusBarIfPossible(Color.BLUE));
        assertEquals(Color.BLUE, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void bootCompletedReachesTheReceiver() {
        // The broadcast is queued; idling the main looper delivers it. The receiver is expected to
        // start a service whose component class name is android.app.Application.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(android.app.Application.class.getName(), started.getComponent().getClassName());
    }
}
