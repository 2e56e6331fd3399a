/*
 * Robolectric tests of UpdateApplicationActivity against MockWebServer. The activity asks
 * getVersionDiff for a list of file paths and downloads each one into the files directory while
 * showing progress. On success it saves the app version under TransporticaData and finishes with
 * an updated result. A failure at any step must leave no saved version, no notification and no
 * partial file. The last test drives MainActivity's update dialog through resumes until the saved
 * version matches.
 */
package com.brinodex.transportica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends WithAppServer {
    @Test
    public void updateDownloadsTheListedFilesAndSavesTheVersion() throws Exception {
        final CountDownLatch secondFile = new CountDownLatch(1);
        // A dispatcher rather than a queue, since each answer depends on which file is asked for.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                String body = request.getBody().readUtf8();
                if (request.getRequestLine().contains("/getVersionDiff ")) {
                    // The paths are separated by CRLF, and each becomes one download request.
                    return new MockResponse().setBody("/index.html\r\n/js/app.js");
                }
                if (body.contains("app.js")) {
                    // Holding the second file back pins progress at one of two files: 50%.
                    secondFile.await(5, TimeUnit.SECONDS);
                }
                // Echoing the request body lets the test check which filename each saved file was
                // fetched with.
                return new MockResponse().setBody("served " + body);
            }
        });
        final UpdateApplicationActivity activity =
                Robolectric.buildActivity(UpdateApplicationActivity.class).setup().get();

        waitUntil(() -> activity.progressPercent.getText().toString().equals("50%"));
        assertEquals(50, activity.progressBar.getProgress());
        Notification progress = shadowOf(Application.notificationManager).getAllNotifications().get(0);
        assertEquals(50, progress.extras.getInt(Notification.EXTRA_PROGRESS));

        secondFile.countDown();
        waitUntil(activity::isFinishing);
        File files = activity.getFilesDir();
        // The filename is sent URL-encoded as a form field, and a nested path gets its directory
        // created.
        assertEquals("served filename=%2Findex.html", new String(Files.readAllBytes(new File(files, "index.html").toPath())));
        assertEquals("served filename=%2Fjs%2Fapp.js", new String(Files.readAllBytes(new File(files, "js/app.js").toPath())));
        List<Notification> shown = shadowOf(Application.notificationManager).getAllNotifications();
        // Once the download finishes, a single completion notice is the only notification shown.
        assertEquals(1, shown.size());
        assertEquals("Files downloaded", shadowOf(shown.get(0)).getContentText());
        assertEquals(BuildConfig.VERSION_NAME,
                activity.getSharedPreferences("TransporticaData", Activity.MODE_PRIVATE).getString("version", null));
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("updated", false));
    }

    @Test
    public void anEmptyVersionDiffSavesTheVersion() throws Exception {
        // An empty body is an empty list: nothing is downloaded and the version is still saved.
        server.enqueue(new MockResponse());
        UpdateApplicationActivity activity = Robolectric.buildActivity(UpdateApplicationActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        assertFalse(Application.isFilesVersionOutdated(activity));
    }

    @Test
    public void aFailedUpdateEndsWithoutTheVersionOrAPartFile() throws Exception {
        final MockResponse[] responses = new MockResponse[2];
        // responses[0] answers getVersionDiff and responses[1] answers every file request; both
        // are replaced between runs.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return responses[request.getRequestLine().contains("/getVersionDiff ") ? 0 : 1];
            }
        });
        // Four cases run in turn: a failed list, a missing file, a connection closed before any
        // answer, and one closed partway through a 20000-character body.
        responses[0] = new MockResponse().setResponseCode(500);
        assertUpdateFails();
        responses[0] = new MockResponse().setBody("/index.html");
        responses[1] = new MockResponse().setResponseCode(404);
        assertUpdateFails();
        responses[1] = new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
        assertUpdateFails();
        responses[1] = new MockResponse().setBody(new String(new char[20000]).replace('\0', 'x'))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        assertUpdateFails();
        // The interrupted download leaves no index.html behind.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "index.html").exists());
    }

    private void assertUpdateFails() throws InterruptedException {
        final UpdateApplicationActivity activity = Robolectric.buildActivity(UpdateApplicationActivity.class).setup().get();
        waitUntil(activity::isFinishing);
        // Idling lets pending main-thread work run before checking that no notification is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(Application.notificationManager).getAllNotifications().isEmpty());
        assertTrue(Application.isFilesVersionOutdated(activity));
    }

    @Test
    public void staleFilesOfferTheUpdateThenTheStartPageShows() {
        Intent withLink = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("link", "https://host.example/o/12");
        // With outdated files the intent's link still loads, and the update dialog shows over it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, withLink).setup();
        assertEquals("https://host.example/o/12", shadowOf(main.get().webView).getLastLoadedUrl());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Update closes the dialog and starts UpdateApplicationActivity.
        dialog.findViewById(R.id.updateButton).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(UpdateApplicationActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // Back from an update that did not finish, the update is offered again.
        main.pause().resume();
        assertTrue(dialog.isShowing());

        // Saving the current version by hand does what a finished update does, so the next resume
        // clears invalidAssets and loads the start page.
        main.get().getSharedPreferences("TransporticaData", Activity.MODE_PRIVATE)
                .edit().putString("version", BuildConfig.VERSION_NAME).commit();
        main.pause().resume();
        assertFalse(Application.invalidAssets);
        assertEquals("file://" + main.get().getFilesDir() + "/index.html",
                shadowOf(main.get().webView).getLastLoadedUrl());
    }
}
