/*
 * Sends a form POST through a loopj AsyncHttpClient held by the instance, adding fixed device and
 * app fields in front of the caller's pairs. The response arrives on the supplied handler instead
 * of as a return value.
 */
package com.torvenex.driver.utils

import android.content.Context
import com.torvenex.driver.sub.AmberUtils
import com.loopj.android.http.AsyncHttpClient
import com.loopj.android.http.AsyncHttpResponseHandler
import com.loopj.android.http.RequestParams

class PostDataHelperWithAsyncHttpClient {
    private val client = AsyncHttpClient()
    private val util = AmberUtils()
    /**
     * Passes the context and the flag straight to client.cancelRequests.
     */
    fun cancelMyRequest(ct: Context, cancelStatus: Boolean) {
        client.cancelRequests(ct, cancelStatus)
    }

    fun post(_keys: ArrayList<String>, _values: ArrayList<String>, ctx: Context, url: String, responseHandler: AsyncHttpResponseHandler) {
        val keys = ArrayList<String>()
        val values = ArrayList<String>()

        keys.add("CurrentTime")
        values.add(util.getDeviceTimeStamp())
        keys.add("UserType")
        values.add("ADMIN")
        keys.add("Platform")
        values.add("Android")
        keys.add("DeviceId")
        values.add(util.getAndroidID(ctx))
        keys.add("DeviceOffset")
        // The offset is divided by 1000 before being sent.
        values.add((util.getDeviceOffset(ctx) / 1000).toString())
        keys.add("DeviceDateTime")
        values.add(util.getDeviceTimeStamp())
        keys.add("DeviceTimezone")
        values.add(util.gettimezone(ctx))
        keys.add("Version")
        values.add("1.0.0")
        keys.add("Appname")
        values.add("Amber Driver")
        keys.add("UpdatedFlag")
        values.add("Y")
        // Caller pairs are added after the defaults.
        keys.addAll(_keys)
        values.addAll(_values)
        // The built URL only feeds the log line; its values are not encoded, and the request
        // itself carries params.
        val sb = StringBuffer()
        sb.append(url)
        sb.append("?")
        for (i in 0 until keys.size) {

            if (i != 0) {
                sb.append("&")
            }
            sb.append(keys[i])
            sb.append("=")
            sb.append(values[i])
        }

        util.Logcats("Url", "Url login:" + sb.toString())

        var params = RequestParams()
        for (i in 0 until keys.size) {
            // Pairs are added in list order, so a repeated key goes through put a second time.
            params.put(keys[i], values[i])
        }
        // The timeout is in milliseconds (200 seconds) and stays set on this instance's client for
        // its later requests.
        client.setTimeout(200000)
        client.post(url, params, responseHandler)
    }
}
