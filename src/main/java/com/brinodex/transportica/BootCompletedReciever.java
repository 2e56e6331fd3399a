/*
 * On a received broadcast, logs a message and asks the system to start a service for the platform
 * Application class.
 */
package com.brinodex.transportica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootCompletedReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("TRANSPORTIKA", "starting service...");
        context.startService(new Intent(context, android.app.Application.class));
    }
}
