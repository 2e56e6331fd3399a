/*
 * Shows update progress while the app's data files are brought up to the current version. onCreate
 * asks the server for the diff between the stored version and this build, sending the device
 * language, and hands the listed paths to GetFilesFromServerManager, which calls back through
 * IDownloadingActivity. On completion the screen stores the new version and returns RESULT_OK with
 * an "updated" extra; on failure it just finishes.
 */
package com.brinodex.transportica;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.transportica.DonwloadingManager.GetFilesFromServerManager;
import com.brinodex.transportica.DonwloadingManager.IDownloadingActivity;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateApplicationActivity extends BasicActivity implements IDownloadingActivity {
    ProgressBar progressBar;
    TextView progressPercent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_application);
        progressBar = findViewById(R.id.progressBar);
        progressPercent = findViewById(R.id.progressPercent);

        ApplicationUI.paintStatusBarIfPossible(Color.parseColor("#bbbbbb"));

        downloadAndWriteCache();
    }

    public void downloadAndWriteCache() {
        // With no stored version, the empty default is sent.
        Call<ResponseBody> versionCall = Application.networkService.getVersionDiff(getUserDataForKey("version"), Locale.getDefault().getLanguage());
        versionCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // For a non-2xx status Retrofit gives a null body, so this call throws and the
                    // catch treats it as a failure.
                    String diff = response.body().string();
                    // A version that changed no file lists none: there is nothing to download.
                    if (diff.trim().isEmpty()) {
                        onDownloadingCompleted();
                        return;
                    }
                    // There is one path per line, with either line ending. split drops trailing
                    // empty strings, so "a/x.json\r\nb/y.png\n" gives two paths.
                    List<String> filesUrl = Arrays.asList(diff.split("\\r?\\n"));
                    GetFilesFromServerManager downloader = new GetFilesFromServerManager(filesUrl);
                    downloader.startDownloading();
                } catch (Exception e) {
                    Log.e("PARSE_RESPONSE_ERROR", e.getMessage());
                    onDownloadingFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("ERROR", t.getMessage());
                onDownloadingFailed();
            }
        });

    }

    boolean downloaded;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Until the download is done, the task is also moved to the background; afterwards the
        // main screen slides in with the up animation.
        if (!downloaded)
            moveTaskToBack(true);
        else overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The extra marks a reopening from the completion notification, so the screen leaves as if
        // the update had just finished.
        if (getIntent().hasExtra("fromDownloadedPush"))
        {
            downloaded = true;
            onBackPressed();
        }
    }

    @Override
    public void onDownloadingCompleted() {
        downloaded = true;
        // The next diff request will send this build's version. commit writes it synchronously,
        // before the result is returned.
        saveUserDataForKey("version", Application.version);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("updated", true);
        setResult(RESULT_OK, returnIntent);
        onBackPressed();
    }

    @Override
    public void onDownloadingFailed() {
        // The version stays unsaved, so the main screen offers the update again.
        finish();
    }

    @Override
    public void onProgressUpdate(int progress) {
        progressBar.setProgress(progress);
        // percentage is a format string filled with the number as text.
        progressPercent.setText(getString(R.string.percentage, String.valueOf(progress)));
    }


    private void saveUserDataForKey(String key, String value)
    {
        // Settings live in the private "TransporticaData" file, separate from UserInfo's
        // credentials file.
        SharedPreferences sharedPrefs = getSharedPreferences("TransporticaData", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private String getUserDataForKey(String key)
    {
        SharedPreferences sharedPrefs  = getSharedPreferences("TransporticaData", MODE_PRIVATE);
        return sharedPrefs.getString(key, "");
    }

    @Override
    public void onNewIntent(Intent i)
    {
        super.onNewIntent(i);
    }

}
