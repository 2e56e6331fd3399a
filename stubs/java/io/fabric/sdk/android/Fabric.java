// Stand-in for Fabric (crash reporting set-up, a service not to be had here): does nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
