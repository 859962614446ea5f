/**
 * Stand-in for firebase-jobdispatcher's JobService (the library is deprecated and not served here):
 * a Service that runs each job it is started for through onStartJob. A job for which onStartJob
 * returns false is done; one that returns true is still running and gets onStopJob if the service
 * is destroyed first.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class JobService extends Service {

    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    private final Map<String, JobParameters> runningJobs = new HashMap<>();

    /** Starts the job; returns true while work for it goes on in the background. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job is stopped before it finished; returns true if it should run again. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent != null ? intent.getStringExtra(EXTRA_TAG) : null;
        if (tag == null) {
            stopSelfIfIdle(startId);
            return START_NOT_STICKY;
        }
        JobParameters params = new JobParameters() {
            @Override
            public String getTag() {
                return tag;
            }
        };
        if (onStartJob(params)) {
            runningJobs.put(tag, params);
        } else {
            stopSelfIfIdle(startId);
        }
        return START_NOT_STICKY;
    }

    private void stopSelfIfIdle(int startId) {
        if (runningJobs.isEmpty()) {
            stopSelf(startId);
        }
    }

    @Override
    public void onDestroy() {
        for (JobParameters params : runningJobs.values()) {
            onStopJob(params);
        }
        runningJobs.clear();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
