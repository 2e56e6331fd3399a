/*
 * Callbacks that a download-hosting screen gets for progress, completion and failure.
 */
package com.brinodex.transportica.DonwloadingManager;

public interface IDownloadingActivity {
    void onDownloadingCompleted();
    void onProgressUpdate(int progressPercentInt);
    void onDownloadingFailed();

}
