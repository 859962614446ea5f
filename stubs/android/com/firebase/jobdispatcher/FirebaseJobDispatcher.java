/**
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is deprecated and not
 * served here): builds jobs and passes them to its Driver.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {

    /** The job was accepted. */
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        return driver.schedule(job);
    }
}
