/*
 * Colours the status bar of the activity held in Application.context on Lollipop and later,
 * returning whether it could. The context must be an Activity, or the cast fails.
 */
package com.brinodex.transportica;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

public class ApplicationUI {



    public static boolean paintStatusBarIfPossible(int statusBarColor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = ((Activity) Application.context).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
            return true;
        }
        return false;
    }

}
