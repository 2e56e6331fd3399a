/*
 * Base activity that makes itself the shared context for the static helpers, tracks visibility in
 * one static flag, starts Crashlytics and Firebase messaging, and relaxes StrictMode. On create it
 * sends the stored push token when the user is online and the saved send marker is below 2. After
 * any permission result it fetches a fresh Firebase token and sends it on a background thread.
 */
package com.brinodex.transportica;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

public class BasicActivity extends AppCompatActivity {
    private static BasicActivity currentInstance;
    /**
     * One flag shared by every subclass; the outgoing activity pauses before the next resumes, so
     * it ends true while any of them is in front.
     */
    private static boolean activityVisible; // Variable that will check the current activity state

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static BasicActivity getInstance() {
        return currentInstance;

    }

    public static void activityResumed() {
        activityVisible = true;
    }
    public static void activityPaused() {
        activityVisible = false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());


        // Set before subclasses continue their onCreate, so dialogs and permission helpers they
        // use find this activity.
        Application.context = this;
        ApplicationGlobals.getInstance().setCurrentContext(this);

        FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Permits every operation on this thread, including the synchronous
        // sendRegistrationToServer call below.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if(UserInfo.getInstance().getIsOnline()) { //send push token to server after automatic login
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
            // A missing key reads as 0, so the token is sent; a stored 2 or more skips it. This
            // method never writes the key.
            int pushTokenLastSentVersionCode = sharedPreferences.getInt("pushTokenLastSentVersionCode", 0);
            if (pushTokenLastSentVersionCode < 2) {
                String pushToken = UserInfo.getInstance().getPushToken();
                // Nothing is sent for a null or empty token.
                if (pushToken != null && !pushToken.equals("")) {
                    try {
                        MyFirebaseMessagingService.sendRegistrationToServer(pushToken);
                    } catch (Exception ex) {
                        // The error is only logged, so onCreate continues.
                        Log.e("PUSH_TOKEN", "Push token not sent", ex);

                    }
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Application.context = this;
        // Not cleared in onPause, so getInstance returns the last resumed activity even after it
        // pauses.
        currentInstance = this;
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        // The token is resent for every request code and result, whether or not the permission was
        // granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //resend up-to-date firebase id to server

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed token fetch is ignored without logging.
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new Instance ID token
                final String token = task.getResult().getToken();

                try {
                    Runnable sendTokenToServer = new Runnable() {
                        public void run() {
                            try {
                                MyFirebaseMessagingService.actuallySendRegistrationToServer(token);
                            }
                            catch (Exception e) {
                                Log.e("PUSH_TOKEN", "Push token not resent", e);

                            }
                        }
                    };
                    // Task listeners run on the main thread, so the send is moved to a new thread.
                    new Thread(sendTokenToServer).start();
                }
                catch (Exception ex) {

                }


            }
        });

    }

}
