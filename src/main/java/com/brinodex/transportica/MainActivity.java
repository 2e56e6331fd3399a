/*
 * Shows web content in one WebView. Each incoming intent, at creation or later through
 * onNewIntent, loads its "link" extra or else index.html under the files directory, and removes
 * the notification whose id it carries. When Application.invalidAssets is set at creation, the
 * update dialog is shown. Each onResume then checks the saved files version: once the files are
 * current it clears the flag and loads the start page, otherwise it shows the dialog again if it
 * was closed. The most recently created activity is kept in a static field for the static getters.
 */
package com.brinodex.transportica;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.brinodex.transortica.Push.NotificationManager;

/**
 * The main screen: a WebView showing the intent's "link", or else the downloaded start page.
 */
public class MainActivity extends BasicActivity {
    /**
     * Set by each onCreate; getInstance and getCurrentOpenUrl read it.
     */
    private static MainActivity instance;
    WebView webView;
    CustomDialog updateDialog;

    public static MainActivity getInstance() {
        return instance;
    }

    public static String getCurrentOpenUrl() {
        return instance.webView.getUrl();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        openPage(getIntent());

        if (Application.invalidAssets) {
            updateDialog = new CustomDialog("update");
            updateDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // UpdateApplicationActivity saves the version once the files are downloaded.
        if (Application.invalidAssets && !Application.isFilesVersionOutdated(this)) {
            Application.invalidAssets = false;
            webView.loadUrl(getStartPage());
        } else if (Application.invalidAssets && !updateDialog.dialog.isShowing()) {
            // The update screen ended without the files: offer it again.
            updateDialog.show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in step with the page just opened.
        setIntent(intent);
        openPage(intent);
    }

    private void openPage(Intent intent) {
        if (intent.hasExtra("notificationId")) {
            NotificationManager.INSTANCE.removeNotificationById(intent.getIntExtra("notificationId", 0));
        }
        String link = intent.getStringExtra("link");
        webView.loadUrl(link != null ? link : getStartPage());
    }

    private String getStartPage() {
        return "file://" + getFilesDir() + "/index.html";
    }

    public void pushLogout() {
        NotificationManager.INSTANCE.updateNotificationsDestination();
    }
}
