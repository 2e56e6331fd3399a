/*
 * Defines a job, built by createJob with this service and the FCM_JOB tag, that sends the current
 * push token to the server. onStartJob moves the network call onto a new thread and returns true,
 * so the job counts as running until that thread calls jobFinished.
 */
package com.brinodex.transportica;

import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Registers the current push token with the server.
 */
public class MyFirebaseJobService extends JobService {
    private static final String TAG = "FCM_JOB";

    public static Job createJob(FirebaseJobDispatcher dispatcher) {
        return dispatcher.newJobBuilder()
                .setService(MyFirebaseJobService.class)
                .setTag(TAG)
                .build();
    }

    @Override
    public boolean onStartJob(final JobParameters job) {
        // Jobs start on the main thread, where Android refuses network calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MyFirebaseMessagingService.sendRegistrationToServer(FirebaseInstanceId.getInstance().getToken());
                } catch (Exception e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
                // Reached whether or not the send threw; false asks for no reschedule.
                jobFinished(job, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a stopped job is not retried.
        return false;
    }
}
