/*
 * Turns incoming Firebase data messages into high-importance notifications that open
 * SplashActivity. onMessageReceived takes title, message and Key from the data map and passes them
 * to sendNotification. That method builds a PendingIntent carrying Key, configures the
 * notification and, on Android O and later, registers the channel before posting. The companion's
 * NOTIFICATION_ID is shared by every instance in the process and advances after each post.
 */
package com.torvenex.driver.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.torvenex.driver.R
import com.torvenex.driver.SplashActivity
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private var notificationBuilder: NotificationCompat.Builder? = null

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Only messages with a data payload post a notification; a message with an empty data map
        // is logged nowhere and shows nothing.
        if (remoteMessage!!.data.size > 0) {
            Log.d(TAG, "FromFrom response Message data payload: " + remoteMessage.data + "\n" + remoteMessage.data)

            val data = remoteMessage.data

            Log.d("tag", "response Message data hash:" + data["message_id"])

            // A key missing from the data map arrives here as null.
            sendNotification(data["title"], data["message"], data["Key"])

        }

        remoteMessage.notification
    }


    
    private fun scheduleJob() {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(this))
        val myJob = dispatcher.newJobBuilder()
            .setService(MyJobService::class.java)
            .setTag("my-job-tag")
            .build()
        dispatcher.schedule(myJob)
    }

    private fun handleNow() {

    }

    private fun sendNotification(title: String?, messageBody: String?, page: String?) {
        val channelId = resources.getString(R.string.default_notification_channel_id)
        val intent = Intent(this, SplashActivity::class.java)
        // If SplashActivity is already in the task, the activities above it are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("KEY", page)
        // Each notification's id is its request code, so it keeps its own "KEY". FLAG_ONE_SHOT
        // lets each PendingIntent fire only once.
        val pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_ONE_SHOT)

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setColor(ContextCompat.getColor(this, R.color.trips_noon))
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))
            .setContentIntent(pendingIntent)

        // From Android N the app's status icon and color are kept; older versions switch to the
        // launcher icon.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder!!.setSmallIcon(R.drawable.ic_stat_name)
                    .setColor(ContextCompat.getColor(this, R.color.trips_noon))
        } else {
            notificationBuilder!!.setSmallIcon(R.mipmap.ic_launcher)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels are only needed and available from Android O; the channel is created before
        // notify so the notification has a channel to post to.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId,
                    title,
                    NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.lightColor = resources.getColor(R.color.bg_color)

            notificationManager.createNotificationChannel(channel)

        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder!!.build())
        // The first notification uses id 1 and the second id 2, so a new one does not replace an
        // older one; the counter lives in memory and starts again at 1 in a new process.
        NOTIFICATION_ID++
    }

    companion object {

        private var TAG = "MyFirebaseMsgService"
        var NOTIFICATION_ID = 1
    }
}
