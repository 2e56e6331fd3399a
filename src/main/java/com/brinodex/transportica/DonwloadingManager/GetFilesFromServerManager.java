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

    public GetFilesFromServerManager(List<String> filesUrlToDownload) {
        super();
        startActivity = (Activity)Application.context;

        this.filesUrlToDownload = filesUrlToDownload;
        filesToDownload = filesUrlToDownload.size();
        writeToDiskManager = new WriteToDiskManager(startActivity);

        correspondingNotificationId = NotificationService.getProgressNotificationId(startActivity);
    }

    public void startDownloading() {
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
                    writeToDiskManager.saveFile(fileUrl, response.body(), new Runnable() {
                        @Override
                        public void run() {
                            savedFiles++;
                            int progress = (int) Math.round((double) savedFiles / filesToDownload * 100.0);
                            if (savedFiles != filesToDownload) {
                                ((IDownloadingActivity) startActivity).onProgressUpdate(progress);
                                NotificationService.updateProgressByNotificationId(startActivity, correspondingNotificationId, progress);
                            }
                            else { // Downloading completed, cancel progress notification and show successful completion message
                                Application.notificationManager.cancel(correspondingNotificationId);
                                NotificationService.createSuccessfulDownloadNotification(correspondingNotificationId, startActivity);

                                ((IDownloadingActivity) startActivity).onDownloadingCompleted();
                            }
                        }
                    });
                    Log.e(TAG, "File download completed!");
                } else Log.e(TAG, "Server contact failed");
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, t.getMessage());
            }
        });

    }
}
