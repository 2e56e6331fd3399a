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
        super();
        initiatorActivity = initiator;
    }

    private boolean writeResponseBodyToDisk(String ImagesPathDisk, ResponseBody body) {
        boolean isSuccess = false;
        int imgFolderIndex = ImagesPathDisk.lastIndexOf("/");
        String ImageFolderName = ImagesPathDisk.substring(0, imgFolderIndex); // FolderName

        // Write file under the app's files directory
        File futureStudioIconFile = new File(Application.context.getFilesDir() + File.separator + ImagesPathDisk);

        if (!isWithinFilesDir(new File(Application.context.getFilesDir(), ImageFolderName))
                || !isWithinFilesDir(futureStudioIconFile)) {
            Log.e(TAG, "File path outside of files directory: " + ImagesPathDisk);
            body.close();
            return false;
        }

        createDirIfNotExists(ImageFolderName);

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            try {
                byte[] fileReader = new byte[4096];

                body.contentLength();

                inputStream = body.byteStream();
                outputStream = new FileOutputStream(futureStudioIconFile);

                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }

                    outputStream.write(fileReader, 0, read);
                }

                outputStream.flush();
                Log.e(TAG, "SAVED");
                isSuccess = true;

            } catch (IOException e) {
                Log.e(TAG, "Saving " + ImagesPathDisk + " failed", e);
                futureStudioIconFile.delete();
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
            if (completed)
                callback.run();
            else
                failureCallback.run();
        }

    }
}
