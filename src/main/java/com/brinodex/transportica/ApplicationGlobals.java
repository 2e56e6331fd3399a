/*
 * Eagerly created singleton that holds one mutable current Context and routes permission checks,
 * phone calls, device fingerprinting, display density, status bar colour, connectivity and
 * resource lookups through it. Application.onCreate sets the context to the Application, and each
 * BasicActivity.onCreate replaces it with that activity, so methods act on whichever was set last.
 * Requesting a permission and reading getCurrentActivityClass depend on that context being an
 * Activity rather than the Application.
 */
package com.brinodex.transportica;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;

import java.util.HashMap;
import java.util.Map;

public class ApplicationGlobals {
    private static ApplicationGlobals instance = new ApplicationGlobals();
    public Context mContext;
    public Class<?> desiredActivity;

    private ImageSwitcher filterButton;
    private ImageButton actionButton;
    private Message localHandlerMessage;
    /**
     * Process-wide flag, true until changed; it is not read in this class.
     */
    public static boolean
            pushSoundEnabled = true;


    private ApplicationGlobals() {}

    public void setCurrentContext(Context context) {
        mContext = context;
    }




    public static ApplicationGlobals getInstance() {
        return instance;
    }

    /**
     * Same check as Application.isPermissionGranted, but against mContext instead of the static
     * Application context.
     */
    public boolean isPermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(permission)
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

    public boolean makeCall(String phoneNumber) {
        if(isPermissionGranted(Manifest.permission.CALL_PHONE)){
            // The number is expected without a leading plus, e.g. "123" becomes the URI
            // "tel:+123".
            String telStr = "+" + phoneNumber;
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + telStr));
            mContext.startActivity(callIntent);
            return true;
        }
        else {
            // The call is not placed after the user grants; the method returns false and the
            // caller must call makeCall again.
            ApplicationGlobals.getInstance().requestPermission(Manifest.permission.CALL_PHONE);
        }
        return false;

    }


    /**
     * requestPermission unboxes the looked-up code, so only permissions listed here may be
     * requested.
     */
    public static final Map<String, Integer> requestPermissionCodes = new HashMap<String, Integer>();

    static {
        requestPermissionCodes.put(Manifest.permission.READ_PHONE_STATE, 666);
        requestPermissionCodes.put(Manifest.permission.ACCESS_FINE_LOCATION, 13);
        requestPermissionCodes.put(Manifest.permission.CALL_PHONE, 2453);
        requestPermissionCodes.put(Manifest.permission.CAMERA, 864);
        requestPermissionCodes.put(Manifest.permission.READ_EXTERNAL_STORAGE, 23123);
        requestPermissionCodes.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1211);
    }

    public void requestPermission(String perm) {
        // While mContext is still the Application, before any activity is created, the request is
        // silently skipped.
        if(mContext instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) mContext, new String[]{ perm },
                    requestPermissionCodes.get(perm));
        }

    }




    public Class<?> getCurrentActivityClass() {
        // Returns the Application's class when no activity has set the context yet.
        return mContext.getClass();
    }



    /**
     * Builds one string from the kernel version, build incremental, ANDROID_ID, API level, device,
     * model and product, then returns its 32-bit String hashCode; it stays the same while all of
     * these stay the same.
     */
    public static int getUniqueDeviceId() {
        String infos = "Debug-infos:";

        infos += "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        infos += Settings.Secure.getString(getInstance().mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        infos += "\n OS API Level: " + Build.VERSION.SDK_INT;

        infos += "\n Device: " + Build.DEVICE;

        infos += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        return infos.hashCode();
    }



    /**
     * Density is the display scale factor, e.g. 1.0 at 160 dpi and 2.0 at 320 dpi.
     */
    public float getDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.density;
    }



    public void setStatusBarColor(Window window, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The status bar colour only takes effect when the window draws system bar
            // backgrounds; below Lollipop nothing changes.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }




    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Availability here means only that an active network record exists; its connection state
        // is not read.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        } else {
            return true;
        }
    }

    //get Resource ID
//returns 0 if not found, -1 on error
    public int getResourceId(String name, String type, String packageName) {
        try {
            // Unlike Application.getResourceId, the caller chooses the package to search.
            return mContext.getResources().getIdentifier(name, type, packageName);
        }
        catch(Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


}
