/*
 * Downloads a list of server file paths in parallel and saves each one to the app's files
 * directory, reporting progress both to the starting screen and to a system notification. The
 * constructor treats the shared application context as the hosting activity, which must implement
 * IDownloadingActivity, and posts the progress notification at once. startDownloading enqueues one
 * request per path, and each successful response is handed to WriteToDiskManager, whose callbacks
 * count the saved files. The first failure from either a request or a save sets a shared flag that
 * silences every later progress and completion report.
 */
package com.brinodex.transportica.DonwloadingManager;

import android.app.Activity;
import android.util.Log;

import com.brinodex.transportica.Application;
import com.brinodex.transportica.NotificationService;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetFilesFromServerManager {
    private static final String TAG = "GET_FILE_MANAGER";

    int filesToDownload;
    int savedFiles;
    List<String> filesUrlToDownload;
    WriteToDiskManager writeToDiskManager;
    Activity startActivity;
    int correspondingNotificationId;
    boolean failed;

    public GetFilesFromServerManager(List<String> filesUrlToDownload) {
        startActivity = (Activity)Application.context;

        this.filesUrlToDownload = filesUrlToDownload;
        filesToDownload = filesUrlToDownload.size();
        writeToDiskManager = new WriteToDiskManager(startActivity);

        correspondingNotificationId = NotificationService.getProgressNotificationId(startActivity);
    }

    public void startDownloading() {
        // Requests are only enqueued here, so the loop returns at once and files arrive in any
        // order; the catch only sees errors thrown while building a call.
        for (String fileUrl : filesUrlToDownload)
            try {
                downloadFile(fileUrl);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
    }

    private void downloadFile(final String fileUrl) {
        Application.networkService.getFile(fileUrl).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // The path sent to the server is also the path used under the files directory.
                    // Both callbacks run on the main thread after the save, so the counter is only
                    // touched from one thread.
                    writeToDiskManager.saveFile(fileUrl, response.body(), new Runnable() {
                        @Override
                        public void run() {
                            // After a failure the cancelled progress notification stays cancelled.
                            if (failed)
                                return;
                            savedFiles++;
                            // This is the rounded share of saved files: with three files the steps
                            // are 33, then 67, and the third save takes the completion branch
                            // instead of reporting 100.
                            int progress = (int) Math.round((double) savedFiles / filesToDownload * 100.0);
                            if (savedFiles != filesToDownload) {
                                ((IDownloadingActivity) startActivity).onProgressUpdate(progress);
                                NotificationService.updateProgressByNotificationId(startActivity, correspondingNotificationId, progress);
                            }
                            else { // Downloading completed, cancel progress notification and show successful completion message
                                // The progress notification is removed, and a separate completion
                                // notification is posted under a fresh id.
                                Application.notificationManager.cancel(correspondingNotificationId);
                                NotificationService.createSuccessfulDownloadNotification(correspondingNotificationId, startActivity);

                                ((IDownloadingActivity) startActivity).onDownloadingCompleted();
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            downloadFailed();
                        }
                    });
                    Log.e(TAG, "File download completed!");
                } else {
                    Log.e(TAG, "Server contact failed");
                    downloadFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, t.getMessage());
                downloadFailed();
            }
        });

    }

    // A file that can't be had fails the whole download, reported once; the files already saved stay.
    private void downloadFailed() {
        if (!failed) {
            failed = true;
            Application.notificationManager.cancel(correspondingNotificationId);
            ((IDownloadingActivity) startActivity).onDownloadingFailed();
        }
    }
}
