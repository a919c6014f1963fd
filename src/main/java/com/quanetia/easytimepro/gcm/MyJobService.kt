package com.quanetia.easytimepro.gcm

import android.util.Log

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

/**
 * The job that a push message with a data payload schedules. The payload goes no further than the
 * log, so the job records that it ran and ends at once.
 */
class MyJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        Log.d(TAG, "Scheduled job ran: " + job.tag)
        return false
    }

    companion object {
        private const val TAG = "MyJobService"
    }
}
