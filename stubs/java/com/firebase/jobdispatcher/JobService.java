// Stand-in for Firebase JobDispatcher's service: starting it runs onStartJob.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    // The job's work is done: the service stops.
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStartJob(new JobParameters(intent.getStringExtra("tag")));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
