/*
 * Stand-in for Firebase JobDispatcher's job service base class (a host, not served here): a started
 * service that runs onStartJob for each job it is started with, and stops once a job has no more
 * work to do.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    static final String EXTRA_TAG = "job_tag";

    /** Runs the job; returns true while work goes on after it returns. */
    public abstract boolean onStartJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String tag = intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
        if (!onStartJob(new Job(getClass(), tag))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
