/*
 * Stand-in for Firebase JobDispatcher's job description (a host, not served here), as the job
 * service receives it.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
