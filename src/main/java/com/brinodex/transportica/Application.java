/*
 * Sets up process-wide static state when the app process starts: the app instance, the shared
 * context in ApplicationGlobals, the version name, whether saved files are stale, a Retrofit-built
 * NetworkService, the NotificationManager and UserInfo's context. The static permission and
 * resource helpers read the static context, which this class never assigns; BasicActivity sets it
 * to the latest created or resumed activity, so these helpers work only after an activity exists.
 */
package com.brinodex.transportica;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

public class Application extends android.app.Application {
    private static Application mContext;
    static Application thisApp;
    private Retrofit retrofit;
    public static NetworkService networkService;
    public static boolean invalidAssets;
    public static String version;
    public static NotificationManager notificationManager;

    public static Context context;

    /**
     * Request codes used by requestPermission; for CALL_PHONE and WRITE_EXTERNAL_STORAGE they
     * differ from ApplicationGlobals' table, so a result handler must know which helper asked.
     */
    public static final Map<String, Integer> requestPermissionCodes = new HashMap<String, Integer>();

    static {
        requestPermissionCodes.put(Manifest.permission.READ_PHONE_STATE, 666);
        requestPermissionCodes.put(Manifest.permission.CALL_PHONE, 232);
        requestPermissionCodes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 23123);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        thisApp = this;
        mContext = this;
        // UserInfo copies this context when it is first used below.
        ApplicationGlobals.getInstance().setCurrentContext(this);

        version = BuildConfig.VERSION_NAME;
        // Must follow the version assignment, because isFilesVersionOutdated calls version.equals
        // and would throw on null.
        invalidAssets = isFilesVersionOutdated(this);

        retrofit = new Retrofit.Builder()
                .baseUrl(NetworkService.BASE_SERVER_URL)
                .build();

        networkService = retrofit.create(NetworkService.class);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        UserInfo.getInstance().setContext(this);
    }

    /**
     * Whether the files version that UpdateApplicationActivity saved differs from this app's version.
     */
    static boolean isFilesVersionOutdated(Context context) {
        // When nothing was saved the default empty string is compared, so any non-empty version
        // name reports outdated.
        return !version.equals(context.getSharedPreferences("TransporticaData", MODE_PRIVATE).getString("version", ""));
    }

    public static void requestPermission(String perm) {
        // Requires context to be an Activity and perm to be a key of requestPermissionCodes;
        // otherwise the cast fails, or the null lookup throws when unboxed to int.
        ActivityCompat.requestPermissions((Activity) context, new String[]{ perm },
                requestPermissionCodes.get(perm));
    }

    public static boolean isPermissionGranted(String permission) {
        // Runtime permissions exist only from API 23, so older devices always get true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("PERM", "Permission is granted");
                return true;
            } else {

                Log.v("PERM", "Permission is revoked");
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("PERM", permission + "Permission is granted");
            return true;
        }
    }


    //returns 0 if Resource ID not found, -1 on error
    public static int getResourceId(String name, String type) {
        try {
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        catch(Exception e) {
            e.printStackTrace();
            // Any exception, including a null context before an activity exists, is reported as
            // -1.
            return -1;
        }
    }


    /**
     * Returns the Application instance itself, unlike the static context, which holds the last
     * activity.
     */
    public static Application getContext() {
        return mContext;
    }
}
