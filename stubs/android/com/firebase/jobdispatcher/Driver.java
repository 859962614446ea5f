/**
 * Stand-in for firebase-jobdispatcher's Driver (the library is deprecated and not served here):
 * what actually runs the jobs a FirebaseJobDispatcher is given.
 */
package com.firebase.jobdispatcher;

public interface Driver {

    /** Hands the job on to be run; returns one of FirebaseJobDispatcher's SCHEDULE_RESULT_ codes. */
    int schedule(Job job);
}
