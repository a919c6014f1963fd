/*
 * Stand-in for Firebase JobDispatcher (a host, not served here): scheduling a job starts its job
 * service at once, with the job's tag.
 */
package com.firebase.jobdispatcher;

import android.content.Intent;

public final class FirebaseJobDispatcher {
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void schedule(Job job) {
        Intent intent = new Intent(driver.context, job.getService());
        intent.putExtra(JobService.EXTRA_TAG, job.getTag());
        driver.context.startService(intent);
    }
}
