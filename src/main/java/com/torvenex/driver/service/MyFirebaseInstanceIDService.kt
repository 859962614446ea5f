/*
 * When onTokenRefresh is called, reads the current Firebase instance ID token and hands it to
 * sendRegistrationToServer.
 */
package com.torvenex.driver.service

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseInstanceIDService : FirebaseMessagingService() {

    fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token
        sendRegistrationToServer(refreshedToken)
    }

    private fun sendRegistrationToServer(token: String?) {
    }

    companion object {

        private val TAG = "MyFirebaseIIDService"
    }
}
