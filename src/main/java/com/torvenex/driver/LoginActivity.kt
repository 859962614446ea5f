/*
 * Signs a driver in. A fullscreen form collects the fleet id, the driver login id and the
 * password, checks that each one is non-blank and, when a connection is present, runs the Login
 * AsyncTask. Login posts the three values, and when the JSON answer's success is "Y" it stores the
 * returned driver fields, the raw answer and the entered ids in the settings preferences. Back on
 * the main thread it saves the push token, then opens Activity_NewScreen or MainActivity depending
 * on the saved version code. The settings, newScreen_settings and utils objects are set in
 * onCreate and then shared with Login, so Login may only run after onCreate.
 */
package com.torvenex.driver

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.torvenex.driver.service.MyFirebaseMessagingService
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    private var edt_fleetid: EditText? = null
    private var edt_driver_loginid: EditText? = null
    private var edt_password: EditText? = null
    private var img_login: ImageView? = null
    private var tv_forgetpassword: TextView? = null
    private var token: String? = null
    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null
    /**
     * Stays 0 if the package lookup below fails, and 0 never exceeds the stored default of 0, so
     * login then goes to MainActivity.
     */
    private var versionCode: Int = 0
    /**
     * Initialised in onCreate, before the login button can be tapped, and read later in
     * onPostExecute.
     */
    private lateinit var newScreen_settings: SharedPreferences
    private val amberlist = ArrayList<HashMap<String, String>>()
    private val utils = AmberUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window
            .setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

        try {
            versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        newScreen_settings = getSharedPreferences(utils.NewScreenPreference, Context.MODE_PRIVATE)
        // The token may be null at startup. Passing null to putString removes the PushToken key
        // instead of storing a value.
        token = FirebaseInstanceId.getInstance().getToken()
        var edit = settings!!.edit()
        edit.putString(utils.PushToken, token)
        edit.commit()
        // The layout must be set before the findViewById calls, or they return null and the casts
        // throw.
        setContentView(R.layout.activity_login)
        edt_fleetid = findViewById<View>(R.id.edt_fleetid) as EditText
        edt_driver_loginid = findViewById<View>(R.id.edt_driver_loginid) as EditText
        edt_password = findViewById<View>(R.id.edt_password) as EditText
        tv_forgetpassword = findViewById<View>(R.id.tv_forgetpassword) as TextView
        tv_forgetpassword?.setVisibility(View.INVISIBLE)

        img_login = findViewById<View>(R.id.img_login) as ImageView
        img_login?.setOnClickListener(View.OnClickListener {

            // The token is read again on each tap, but it is only written to preferences after a
            // successful login.
            token = FirebaseInstanceId.getInstance().token
            val keyboard = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(edt_password?.getWindowToken(), 0)
            keyboard.hideSoftInputFromWindow(edt_fleetid?.getWindowToken(), 0)
            keyboard.hideSoftInputFromWindow(edt_driver_loginid!!.getWindowToken(), 0)

            // The checks run in order and stop at the first match: all three blank, then fleet id,
            // then driver id, then password. Trimming removes spaces and control characters, so a
            // fleet id of "  " with the other fields filled shows login_email.
            if (edt_fleetid!!.getText().toString().trim({ it <= ' ' }).length === 0 && edt_driver_loginid!!.getText().toString().trim({ it <= ' ' }).length === 0 && edt_password!!.getText().toString().trim({ it <= ' ' }).length === 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.login_email_pwd),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (edt_fleetid!!.getText().toString().trim({ it <= ' ' }).length === 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.login_email),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (edt_driver_loginid?.getText().toString().trim({ it <= ' ' }).length === 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.login_email_valid),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (edt_password?.getText().toString().trim({ it <= ' ' }).length === 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.login_pwd),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // With no connection only the alert is shown and no request is made.
                if (!utils.isDataConnected(applicationContext)) {
                    // Internet Connection is Not present
                    utils.InternetAlert(this@LoginActivity)
                } else {
                    try {

                        // The argument order (driver id, fleet id, password) must match indices 0,
                        // 1 and 2 in doInBackground. The values are sent untrimmed.
                        Login().execute(
                            edt_driver_loginid!!.getText().toString(),
                            edt_fleetid!!.getText().toString(),
                            edt_password!!.getText().toString()
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }

        })

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Runs the network call off the main thread and reports success as a Boolean to onPostExecute.
     */
    private inner class Login : AsyncTask<String, Void, Boolean>() {
        /**
         * Parallel lists: the key at each index names the value at the same index. They are filled
         * once per instance, because an AsyncTask runs only once.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        private var mProgressHUD: ProgressHUD
        val edit1: SharedPreferences.Editor

        init {
            this.mProgressHUD = ProgressHUD(applicationContext)
            // One editor is shared by both threads: doInBackground commits the login data, and
            // onPostExecute later commits the token through it.
            edit1 = settings!!.edit()
        }

        override fun onPreExecute() {
            super.onPreExecute()
            this.mProgressHUD.show(this@LoginActivity, "Loading...", true, true)
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            this.mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)

            // Dismissal is guarded so that a failure here still lets the result be handled below.
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // doInBackground returns true or false on every path, never null.
            if (aBoolean!!) {
                mProgressHUD.dialogcancel()
                token = FirebaseInstanceId.getInstance().token
                edit1.putString(utils.PushToken, token)
                edit1.commit()
                // If the token is null or empty it is read once more and written again. A
                // still-missing token leaves PushToken unset.
                if (!token.isNullOrEmpty()) {
                    edit1.putString(utils.PushToken, token)
                    edit1.commit()
                } else {
                    token = FirebaseInstanceId.getInstance().token
                    edit1.putString(utils.PushToken, token)
                    edit1.commit()
                }
                MyFirebaseMessagingService.NOTIFICATION_ID = 1

                // Example: with an installed versionCode of 12 and a saved VERSION_CODE of 11, the
                // new screen opens; with 12 saved, MainActivity opens. If nothing is saved, the
                // default is 0, so any positive version shows the new screen.
                if (versionCode > newScreen_settings.getInt(utils.VERSION_CODE, 0)) {
                    val viewAlert = Intent(applicationContext, Activity_NewScreen::class.java)
                    // Clearing the task drops LoginActivity from the back stack, so Back cannot
                    // return to the form.
                    viewAlert.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(viewAlert)
                    finish()
                } else {
                    val viewAlert = Intent(applicationContext, MainActivity::class.java)
                    viewAlert.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(viewAlert)
                    finish()
                }
            } else {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.login_failure),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        /**
         * strings holds driver login id, fleet id and password, in that order, as passed by
         * execute.
         */
        override fun doInBackground(vararg strings: String): Boolean? {
            try {
                keys.add("DriverLoginId")
                values.add(strings[0])
                keys.add("FleetId")
                values.add(strings[1])
                keys.add("Password")
                values.add(strings[2])

                val post = PostDataHelper(keys, values, this@LoginActivity)
                // The LOGIN value is trimmed of surrounding spaces and control characters before
                // it is passed to postDataNew.
                val result = post.postDataNew(utils.LOGIN.trim { it <= ' ' })

                // An answer that is not JSON throws here, and the catch below turns that into
                // false.
                val jsonobj = JSONObject(result)

                // Only the exact string "Y" counts as success. Any other value returns false
                // without touching preferences.
                if (utils.hasStringForKey(jsonobj, "success") == "Y") {
                    utils.Logcats("Amber", "Login Response $result")
                    edit1.putString(utils.DRIVERID, utils.hasStringForKey(jsonobj, "DriverId"))
                    edit1.putString(utils.UserID, utils.hasStringForKey(jsonobj, "UserId"))
                    edit1.putString(utils.UserType, utils.hasStringForKey(jsonobj, "UserType"))
                    edit1.putString(
                        utils.SOS_RecoveryProviderPhone,
                        utils.hasStringForKey(jsonobj, "Phone")
                    )
                    edit1.putString(utils.MessageIdauth, utils.hasStringForKey(jsonobj, "Message_Id"))
                    edit1.putString(utils.DRIVER_NAME, utils.hasStringForKey(jsonobj, "DriverName"))
                    edit1.putString(utils.DRIVER_IMG, utils.hasStringForKey(jsonobj, "Photo"))
                    // The SOS screen reads its contacts and texts from the whole answer.
                    edit1.putString(utils.EMERGENCYCONTACTS, result)
                    // Stores the ids the driver typed, not values echoed by the server.
                    edit1.putString(utils.FLEETID, strings[1])
                    edit1.putString(utils.USERNAME, strings[0])
                    edit1.putString(utils.LOGINFLAG, "True")
                    // commit writes synchronously on this background thread, so the data is saved
                    // before onPostExecute runs.
                    edit1.commit()
                    return true
                } else {
                    return false
                }

            } catch (e: Exception) {
                // Any exception, whether from the network or from parsing, becomes false, and
                // onPostExecute shows login_failure.
                e.printStackTrace()
                return false
            }

        }

    }

}
