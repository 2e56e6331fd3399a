/*
 * Schedules the job built by MyFirebaseJobService through a Play-services-backed dispatcher, using
 * the application context; mustSchedule throws instead of returning an error when scheduling
 * fails.
 */
package com.brinodex.transportica;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;

public class FCM {

    final static String TAG = "ParseFCM";

    public static void register(Context context) {
        FirebaseJobDispatcher firebaseJobDispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));

        Job myJob = MyFirebaseJobService.createJob(firebaseJobDispatcher);
        firebaseJobDispatcher.mustSchedule(myJob);
    }

}
