package com.torvenex.driver.service

import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService

/**
 * Firebase JobDispatcher job that does no work: returning false from onStartJob means nothing is
 * pending, and false from onStopJob requests no retry.
 */
class MyJobService : JobService() {
    override fun onStartJob(jobParameters: JobParameters): Boolean {
        return false
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        return false
    }

    companion object {

        private val TAG = "MyJobService"
    }
}
