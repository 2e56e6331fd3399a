/*
 * Saves streamed response bodies into the app's files directory on a background thread and reports
 * the outcome back on the main thread. saveFile starts a SaveFileTask, whose background step first
 * checks that the target and its folder resolve inside the files directory, then creates the
 * folder and copies the stream in 4 KB chunks. The task then runs either the success callback or
 * the failure callback.
 */
package com.brinodex.transportica.DonwloadingManager;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.brinodex.transportica.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import okhttp3.ResponseBody;

public class WriteToDiskManager {
    public static final String TAG = "SAVE_FILE";
    Activity initiatorActivity;

    WriteToDiskManager(Activity initiator) {
        initiatorActivity = initiator;
    }

    private boolean writeResponseBodyToDisk(String filePath, ResponseBody body) {
        boolean isSuccess = false;
        // filePath must contain a '/', since otherwise lastIndexOf gives -1 and substring throws;
        // for "maps/city/lines.json" the folder is "maps/city".
        int folderEndIndex = filePath.lastIndexOf("/");
        String folderName = filePath.substring(0, folderEndIndex);

        // Write file under the app's files directory
        File file = new File(Application.context.getFilesDir() + File.separator + filePath);

        // Both checks use canonical paths, so segments such as ".." are resolved before the
        // comparison. The body is closed here because no stream will read it.
        if (!isWithinFilesDir(new File(Application.context.getFilesDir(), folderName))
                || !isWithinFilesDir(file)) {
            Log.e(TAG, "File path outside of files directory: " + filePath);
            body.close();
            return false;
        }

        // If the folder can't be made, opening the output stream fails with an IOException and the
        // method returns false.
        createDirIfNotExists(folderName);

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            try {
                byte[] buffer = new byte[4096];

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(file);

                while (true) {
                    int read = inputStream.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
                Log.e(TAG, "SAVED");
                isSuccess = true;

            } catch (IOException e) {
                Log.e(TAG, "Saving " + filePath + " failed", e);
                // The partly written file is deleted.
                file.delete();
                isSuccess = false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            // Closing a stream failed
            return false;
        }
        return isSuccess;
    }

    private static boolean isWithinFilesDir(File file) {
        try {
            String base = Application.context.getFilesDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            // Comparing against the base plus a separator keeps a sibling such as "files2" from
            // passing a plain prefix test on "files".
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(Application.context.getFilesDir(), path);

        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    public void saveFile(String filePath, ResponseBody fileBody, Runnable callback, Runnable failureCallback) {
        // execute queues the task on AsyncTask's serial executor, so saves run one at a time even
        // when downloads finish together. The arguments must come in this order, because
        // doInBackground casts them by position.
        new SaveFileTask(initiatorActivity).execute(filePath, fileBody, callback, failureCallback);
    }

    private class SaveFileTask extends AsyncTask<Object, Void, Void> {
        boolean completed;
        Runnable callback;
        Runnable failureCallback;

        private WeakReference<Activity> activityReference;

        // only retain a weak reference to the activity
        SaveFileTask(Activity context) {
            activityReference = new WeakReference<>(context);
        }


        @Override
        protected Void doInBackground(Object... params) {
            callback = (Runnable)params[2];
            failureCallback = (Runnable)params[3];
            completed = writeResponseBodyToDisk((String) params[0], (ResponseBody) params[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after doInBackground, so completed is already
            // set here.
            if (completed)
                callback.run();
            else
                failureCallback.run();
        }

    }
}
