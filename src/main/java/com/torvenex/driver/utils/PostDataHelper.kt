/*
 * Sends form-encoded HTTPS POST requests whose body always starts with a fixed set of device and
 * session fields, followed by the caller's pairs. The constructor fills the parallel keys and
 * values lists once, reading the auth key and fleet id from shared preferences, so an instance
 * keeps the field values it had when it was built. postDataNew and pushToChat both turn those
 * lists into NameValuePair lists, encode them with getQuery and write the result as the request
 * body. Along the way, maskAuthKey keeps the auth key value out of every log line.
 */
package com.torvenex.driver.utils

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.torvenex.driver.sub.AmberUtils
import cz.msebera.android.httpclient.NameValuePair
import cz.msebera.android.httpclient.message.BasicNameValuePair
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.apache.http.HttpResponse
import org.apache.http.client.ClientProtocolException
import org.apache.http.client.ResponseHandler
import org.apache.http.impl.client.DefaultHttpClient
import org.apache.http.util.EntityUtils

/**
 * callerKeys and callerValues are matched by index and must have the same length. A shorter values
 * list makes the request loops throw an index error, which postDataNew catches and turns into an
 * empty result.
 */
class PostDataHelper(callerKeys: ArrayList<String>, callerValues: ArrayList<String>, _context: Context) {
    private var mHttpClient: DefaultHttpClient? = null
    internal var _context: Context
    internal var keys = ArrayList<String>()
    internal var values = ArrayList<String>()

    val utils = AmberUtils()
    private var settings: SharedPreferences? = null

    init {
        this._context = _context
        settings = this._context.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        keys.add("Platform")
        values.add("Android")
        keys.add("DeviceId")
        values.add(utils.getAndroidID(this._context))
        keys.add("DeviceOffset")
        // The offset is divided by 1000 before sending, so an integer offset of 19800000 is sent
        // as "19800".
        values.add((utils.getDeviceOffset(this._context) / 1000).toString())
        keys.add("CurrentTime")
        values.add(utils.getDeviceTimeStamp())
        keys.add("DeviceTimezone")

        values.add(utils.gettimezone(this._context))
        keys.add("Version")
        values.add("1.1")
        keys.add("UserType")
        values.add("ADMIN")
        keys.add("Appname")
        values.add("AmberDriver")
        keys.add("AuthKey")
        values.add("" + settings!!.getString(utils.MessageIdauth, ""))
        // FleetId is checked only in the first caller key. ["FleetId","Name"] adds nothing.
        // ["Name","FleetId"] adds the stored fleet id as well, so FleetId is sent twice. An empty
        // caller list adds no FleetId at all.
        if (callerKeys.size > 0) {
            if (!callerKeys.get(0).contains("FleetId")) {
                // put fleetid
                keys.add("FleetId")
                values.add("" + settings!!.getString(utils.FLEETID, ""))


            }
        }
        // Caller pairs go after the defaults, so a caller key equal to a default key is sent a
        // second time rather than replacing it.
        keys.addAll(callerKeys)
        values.addAll(callerValues)
    }


    private val deviceId: String
        get() {
            return Settings.Secure.getString(
                    _context.contentResolver,
                    Settings.Secure.ANDROID_ID
            )
        }

    /**
     * Posts the instance's fields to the given URL. On a 200 response it reads one line and ends
     * the process; on any other status it returns without reading the body.
     */
    fun pushToChat(message: String) {
        // The URL is the message plus "?"; the parameters travel in the body, not the query
        // string.
        val rUrl = URL(message + "?")
        val connection = rUrl.openConnection() as HttpsURLConnection
        connection.requestMethod = "POST";
        connection.connectTimeout = 300000;
        connection.connectTimeout = 300000;
        connection.doOutput = true;


        val param: MutableList<NameValuePair> = ArrayList<NameValuePair>()


        for (i in 0 until keys.size) {
            param.add(BasicNameValuePair(keys[i], values[i]))
        }
        var query = getQuery(param)
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        try {
            // writeBytes keeps only the low byte of each char, which is enough here because
            // getQuery's URL-encoding leaves only ASCII characters.
            val wr = DataOutputStream(connection.getOutputStream());
            utils.Logcats("tag", "Url with sb URLRU:RESPONSE:150" + maskAuthKey(getQuery(param)))
            wr.writeBytes(query);
            wr.flush()

        } catch (ex: Exception) {
            // A write failure is only logged, and the response code is still requested below.
            utils.Logcats("tag", "Url with sb URLRU:RESPONSE:153 error:" + ex.message)
        }


        utils.Logcats("tag", "Url with sb URLRU:RESPONSE:code" + connection.responseCode)
        if (connection.responseCode == 200) {
            // Success
            try {

                var os = connection.inputStream
                utils.Logcats("tag", "Url with sb URLRU:RESPONSE:159")
                var br = BufferedReader(InputStreamReader(os))

                // If the body is empty, readLine returns null, and the assignment to a non-null
                // String fails into the catch below.
                val output: String = br.readLine()
                utils.Logcats("tag", "Url with sb URLRU:RESPONSE:162")
                System.out.println("There was error while connecting the chat " + output);


                utils.Logcats("tag", "Url with sb URLRU:RESPONSE:164" + output)
                // Exits the whole process once the first line has been logged.
                System.exit(0);
            } catch (e: Exception) {
                utils.Logcats("tag", "Url with sb URLRU:RESPONSE:168" + e.message)
                // Any read failure is rethrown as a plain Exception whose message embeds the
                // original exception text.
                throw Exception("Exception while push the notification  " + e + ".message");
            }

        }


    }


    /**
     * Returns the full response body on HTTP 200, or "" on any other status or on any exception,
     * so callers cannot tell a failure from an empty reply.
     */
    fun postDataNew(requestURL:String):String {
        var result = ""
        try {
            val url = URL(requestURL)
            val conn = url.openConnection() as HttpsURLConnection
            conn.readTimeout = 30000
            conn.connectTimeout = 30000
            conn.requestMethod = "POST"
            conn.doInput = true
            conn.doOutput = true

            val nameValuePairs: MutableList<NameValuePair> = ArrayList<NameValuePair>()
            var StrBuilder = StringBuilder()

            for (i in keys.indices) {
                nameValuePairs.add(BasicNameValuePair(keys.get(i), values.get(i)))
                // StrBuilder only feeds the log line below; its values are unencoded and are not
                // what gets sent.
                StrBuilder.append(keys.get(i) + "=" + values.get(i) + "&")
            }
            utils.Logcats("tag", "Url with sb URLRU::" + requestURL + maskAuthKey(StrBuilder.toString()))
            val os: OutputStream = conn.getOutputStream()
            val writer = BufferedWriter(
                    OutputStreamWriter(os, "UTF-8")
            )
            writer.write(getQuery(nameValuePairs))
            writer.flush()
            // The body must be complete and closed before getResponseCode, which sends the request
            // and waits for the status.
            writer.close()
            os.close()
            val responseCode: Int = conn.getResponseCode()
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                val br = BufferedReader(InputStreamReader(conn.getInputStream()))
                try {
                    // The body is read through a new stream from conn.inputStream.
                    result = readStream(BufferedInputStream(conn.inputStream))
                    utils.Logcats("tag", "Url with sb URLRU:RESPONSE:182" + result)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    conn.disconnect()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            utils.Logcats("tag", "exception error in new post:" + e.message)
        }
        return result
    }

    /**
     * Joins lines with no separator: a body of "a\nb" becomes "ab".
     */
    fun readStream(inputStream: BufferedInputStream): String {
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        val stringBuilder = StringBuilder()
        bufferedReader.forEachLine {  stringBuilder.append(it)}
        return stringBuilder.toString()
    }




    @Throws(UnsupportedEncodingException::class)
    private fun getPostDataString(keys: ArrayList<String>, values: ArrayList<String>): String {
        val result = StringBuilder()

        var first = true
        for (i in keys.indices) {
            if (first)
                first = false
            else
                result.append("&")
            result.append(URLEncoder.encode(keys.get(i), "UTF-8"))
            result.append("=")
            result.append(URLEncoder.encode(values.get(i), "UTF-8"))
        }
        return result.toString()
    }

    private inner class PhotoUploadResponseHandler : ResponseHandler<String> {
        @Throws(ClientProtocolException::class, IOException::class)
        override fun handleResponse(response: HttpResponse): String {
            return EntityUtils.toString(response.entity)
        }
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getQuery(params: List<NameValuePair>): String {
        val result = StringBuilder()
        var first = true

        for (pair in params) {
            if (first)
                first = false
            else
                result.append("&")

            val sendValue = URLEncoder.encode(pair.value, "UTF-8")
            var sendName = URLEncoder.encode(pair.name, "UTF-8")

            result.append(sendName)
            result.append("=")
            result.append(sendValue)

        }
        // The query is masked before logging; the returned string keeps the real auth key.
        utils.Logcats("tag", "Url with sb URLRU:RESPONSE:314 sb:" + maskAuthKey(result.toString()))
        return result.toString()
    }

    // Hides the auth key value before a query is written to the log
    private fun maskAuthKey(query: String): String {
        // "Id=1&AuthKey=abc&X=2" becomes "Id=1&AuthKey=***&X=2"; only the text up to the next "&"
        // is replaced.
        return query.replace(Regex("(AuthKey=)[^&]*"), "\$1***")
    }
}
