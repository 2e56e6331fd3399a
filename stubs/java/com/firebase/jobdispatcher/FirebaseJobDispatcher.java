// Stand-in for Firebase JobDispatcher: scheduling a job starts its JobService at once.
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        driver.context.startService(new Intent(driver.context, job.service).putExtra("tag", job.tag));
    }
}
