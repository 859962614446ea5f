/**
 * Stand-in for firebase-jobdispatcher's JobParameters (the library is deprecated and not served
 * here): what a JobService is told about the job it runs.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {

    /** The tag the job was built with. */
    String getTag();
}
