/*
 * Holds the driver app's shared constants and helper routines: SharedPreferences key names, server
 * endpoint URLs built from a base domain and API version, duty-status labels, and functions for
 * JSON access, date and duration formatting, unit labels, dialogs and reverse geocoding. Most date
 * helpers read and write the "yyyy-MM-dd HH:mm:ss" pattern, and they differ in which time zone
 * they parse and format in. Unit helpers and the geocoding path take a SharedPreferences that the
 * caller passes in, and they read or write values under the key names declared here. Geocoding
 * runs through getMyLocationAddress, which caches the last address in preferences and falls back
 * to reverseGeocode. The GEODATE key then gates further attempts for the rest of the day.
 */
package com.torvenex.driver.sub

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.location.Geocoder
import android.location.Location
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.utils.GoogleReverseGeocodeXmlHandler
import androidx.fragment.app.FragmentActivity
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.io.IOException
import java.io.InputStreamReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xml.sax.InputSource
import org.xml.sax.XMLReader

/**
 * Every value here is an instance property, so each AmberUtils() gets its own copies, and changes
 * to LAST_UPDATE_TIME or any key are not seen by other instances.
 */
class AmberUtils {

    /**
     * The strings from here down to PushToken are SharedPreferences file names and key names, so
     * renaming one orphans the values already stored under the old string on installed devices.
     */
    var PreferenceName = "AmberDriverPreferences"
    var HelpPreferenceName = "HelpDriverPreferenceName"
    var NewScreenPreference = "NewScreenPreference"
    var VERSION_CODE = "VersionCode"
    var FLEETID = "fleetid"
    var USERTOKEN = "usertoken"
    var DRIVERID = "Driver_Id"
    var USERNAME = "username"
    var CARNAME = "carname"
    var MAP_LATITUTE = "map_lat"
    var MAP_LONGITUTE = "map_long"
    var COMP_MAP_LATITUTE = "comp_map_lat"
    var COMP_MAP_LONGITUTE = "comp_map_long"
    var MAP_ADDRESS = "map_address"
    var COMP_MAP_ADDRESS = "comp_map_address"
    var MAP_UNIQUE = "map_unique"
    var MAP_TIME = "map_time"
    var MAP_FLAG = "map_flag"
    var GEOLOCATION = "geo_location"
    var GEODATE = "geo_date"
    var CURRENCYCODE = "CurrencyCode"
    var DISTANCEUNIT = "DistanceUnit"
    var FUELUNIT = "FuelUnit"
    var LANGUAGE = "language"
    var AMBERAUTHTOKEN = "amberauthtoken"
    var ADMIN_TOKEN = "admin_user_token"
    var VINNUMBER = "vinnumber"
    var DEVICECATEGORY = "DeviceCategory"
    var LOGINFLAG = "loginflag"
    var SHAREDFLAG = "SharingFlag"
    var EMERGENCYCONTACTS = "emergencycontacts"
    var SOS_DEVICETYPE = "sos_devicetype"
    var SOS_RecoveryProviderPhone = "SOS_RecoveryProviderPhone"
    var SOS_VehicleRecoveryStatus1 = "sos_VehicleRecoveryStatus1"
    var SOS_VehicleRecoveryStatusTxt1 = "sos_VehicleRecoveryStatustxt1"
    var SOSRecoveryStatus = "SOSRecoveryStatus"
    var SOSRecoveryStatusTxt = "SOSRecoveryStatusTxt"
    var FILTER = "filter"
    var FILTER_STARTDATE = "filter_startdate"
    var FILTER_ENDDATE = "filter_endtdate"
    var VEHICLE_FILTER_SELECT = ""
    var VEHICLE_FILTER = "alerts_trips_filter"
    var VEHICLE_FILTER_STARTDATE = "alerts_trips_filter_startdate"
    var VEHICLE_FILTER_ENDDATE = "alerts_trips_filter_enddate"
    var OLDERTHAN_6MONTHS = "Olderthan_6Months"
    var MessageIdauth = "Id_of_atkn"
    var FLEETTYPE = "FleetPermissionType"
    var FLEETMSG = "FleetAuthMessage"
    var SP_CAR_MILEAGE = "car_mileage"
    var SP_CAR_FUELCOST = "car_fuelcost"
    var SP_CAR_FUELLOGAMOUNT = "car_fuellogamount"
    var SP_CAR_FUELLOGDATE = "car_fuellogdate"
    var PushToken = "PushToken"

    /**
     * These keys name per-screen help flags and are kept with HelpPreferenceName rather than
     * PreferenceName.
     */
    var helpflag_dashboard = "Help_Dashboard"
    var helpflag_fuel = "Help_Fuel"
    var helpflag_myvehicle = "Help_Myvehicle"
    var helpflag_trip = "Help_Trip"
    var helpflag_sos = "Help_Sos"
    var helpflag_schedule = "Help_Schedule"
    var helpflag_report = "Help_Report"
    var helpflag_timesheet = "Help_Timesheet"
    var helpflag_proof = "Help_Proof"
    var helpflag_hos = "Help_Hos"



    /**
     * The URL properties below are concatenated once, in declaration order, when the object is
     * built. Reassigning urlDomain, urlDomain2 or Server afterwards leaves them unchanged, and
     * these three must stay declared above them. The system properties amber.urlDomain and
     * amber.urlDomain2, when set, point the app at another server (the stand-in in stubs/server).
     */
    var urlDomain = System.getProperty("amber.urlDomain") ?: "https://prodweb.example/"
    var urlDomain2 = System.getProperty("amber.urlDomain2") ?: "https://prodarchive.example/"
    var Server = "v2.3/"

    //---------------------------------------------Reports--------------------------------------------------//

    var EDITRODSLIST = urlDomain + Server + "driver/editrodslog?"
    var DAILYLOGLIST = urlDomain + Server + "driver/getrodsdailyloglist?"
    var SUMMARYLIST = urlDomain + Server + "driver/driverrodslogsummary?"
    var TRIPS = urlDomain + Server + "driver/driverapptripsreport?"
    var MYCAR_LIST = urlDomain + Server + "driver/driverappsheduledlists?"
    var TIMESHEET_LIST = urlDomain + Server + "driver/drivertimesheetreport"
    var DRIVER_LIST = urlDomain + Server + "driver/driverappsummary"
    var SCHEDULER_LIST = urlDomain + Server + "driver/listdriverappshedule"
    var REGISTERPUSH = urlDomain + Server + "driver/Driverregisterpush"
    var TRIPS_DETAIL = urlDomain + Server + "driver/gettripdetail?"
    /**
     * This one and ALERT_SHEDULE_LIST_OLD use urlDomain2 rather than urlDomain, with the same
     * version path.
     */
    var TRIPS_DETAIL_OLD = urlDomain2 + Server + "driver/gettripdetail?"
    var LOGIN = urlDomain + Server + "driver/driverlogin"
    var LOGOUT = urlDomain + Server + "driver/driverlogout"
    var NOTIFY = urlDomain + Server + "alerts/recoverynotify?"
    var SMSNOTIFY = urlDomain + Server + "alerts/sosnotify?"
    var LOCATION = urlDomain + Server + "dashboard/getcurrentlocation?"
    var CAR_ADDFUELEXPENSE = urlDomain + Server + "driver/adddriverfuellog"
    var CAR_ADDFUELEXPENSE2 = urlDomain + Server + "driver/adddriverfuellog?"
    var DELETE_LOG = urlDomain + Server + "carmanage/removelogs?"
    var CAR_FUELLOGS = urlDomain + Server + "driver/getdriverfuellogs?"

    //Live Tracking
    var GET_SHARE_DETAILS = urlDomain + Server + "sharing/getsharing?"
    var POSTSHARING = urlDomain + Server + "sharing/postsharing?"
    var STOPSHARING = urlDomain + Server + "sharing/stopsharing?"

    //Rods Log Status

    var ON_DUTY = "ON DUTY"
    var OFF_DUTY = "OFF DUTY"
    var DRIVING = "DRIVING"
    var SLEEPER = "SLEEP"

    var CREATE_LOG = urlDomain + Server + "driver/createrodslog?"
    var SOS_EMERGENCY= urlDomain + Server+"driver/driversosapp?"

    //Alerts
    var DRIVER_SHEDULE_LIST = urlDomain + Server + "driver/driversheduledlists?"
    var ALERT_SHEDULE_LIST = urlDomain + Server + "driver/listscheduledappdriver?"
    var ALERT_SHEDULE_LIST_OLD = urlDomain2 + Server + "driver/listscheduledappdriver?"
    var ALERT_GENERAL_LIST = urlDomain+Server+"driver/listgeneraldriverapp?"

    var ADD_PROOF_DELIVERY = urlDomain + Server + "driver/createproofofdelivery?"
    var LIST_PROOF_DELIVERY = urlDomain + Server+"driver/listproofofdelivery?"
    var DELETE_PROOF_DELIVERY  = urlDomain + Server+"driver/deleteproofofdelivery?"
    var DRIVER_SUMMARY = urlDomain + Server+"driver/driversummary?"
    var CODE_SUMMARY = urlDomain + Server+"driver/AccessKey?"
    var ADD_IMAGE = urlDomain + Server+"driver/addimage?"
    var DRIVER_REFRESHKEY = urlDomain + Server+"driver/getdriverrefreshkey?"


    //Fields
    var LOG_START_TIME = "Start_Time"
    var LOG_END_TIME = "End_Time"
    var LOG_TYPE = "Type"
    var LOG_DESCRIPTION = "Reason"
    var LOG_TOLTIME = "TotalTime"
    var LOG_DATE = "Date"
    var LOG_ID = "LogId"
    var LOG_AMBERTOKEN = "LogAmberToken"
    var LOG_MAPID = "DriverMappingId"
    var UserID = "UserId"
    var UserType = "UserType"
    var DRIVER_NAME = "AmberDriver"
    var DRIVER_IMG = "Img_Driver"
    var CHART_SET = "Chart_Set"
    var CHART_SET2 = "Chart_Set2"
    var PushNotification  = "PushNotification"



    var TAG_EMPTY = 1001
    var TAG_GOBACK = 1002
    var TAG_SCHEDULE = 1003
    var TAG_TIMESHEET = 1004
    var TAG_HOS = 1005
    var TAG_ALERT = 1006



    /**
     * Starts false, and nothing in this class sets it, so Logcats writes nothing unless this
     * changes.
     */
    private var logflag = false
    /**
     * Written by showTimePicker as "H:M:00" when it is given a non-zero hour and minute; it is an
     * empty string until then.
     */
    var LAST_UPDATE_TIME = ""


    // Return screen width
    fun display(context: Context): Int {
        // Reads the metrics of the default display, so the result is the full display width in
        // pixels and not the width of the calling window.
        val displayMetrics = DisplayMetrics()
        val windowManager = context
            .getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        return displayMetrics.widthPixels
    }

    // Return date stamp
    fun getDeviceTimeStamp(): String {

        // Formats in the device's default zone and drops milliseconds, giving the same pattern
        // that getDate and dashtime parse.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    }

    // Return androidId
    fun getAndroidID(context: Context): String {
        // Uses the application context so that the lookup does not hold on to an Activity.
        val context = context.applicationContext

        val android_id = Settings.Secure.getString(context.contentResolver,
            Settings.Secure.ANDROID_ID)

        // A null or empty ANDROID_ID both come back as the empty string, so callers only need to
        // check for "".
        if (android_id != null && android_id != "") {
            return android_id
        } else {
            return ""
        }


    }

    fun Logcats(value: String, msg: String) {

        if (logflag)
            Log.v(value, msg)

    }

    /**
     * The context parameter is not read.
     */
    fun getDeviceOffset(context: Context): Int {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault())
        val currentLocalTime = calendar.time

        // The default zone's offset now, summer time included, in milliseconds; +05:30 gives
        // 19800000.
        return TimeZone.getDefault().getOffset(currentLocalTime.time)
    }

    fun gettimezone(context: Context): String {
        // Returns the default zone's short name in the default locale, as the "zzz" pattern prints
        // it at this moment.
        val sdf = SimpleDateFormat("zzz")

        return sdf.format(Date())

    }

    fun isDataConnected(context: Context): Boolean {

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network gives null, which the elvis in the next line turns into false.
        val networkInfo = cm.getActiveNetworkInfo()
        if (networkInfo?.isConnected ?: false) {
            return true
        } else {
            return false
        }

    }

    fun InternetAlert(context: Context) {

        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_internet_error)

        // Both views must exist in dialog_internet_error, because the casts throw if findViewById
        // returns null.
        val no_txt = dialog.findViewById(R.id.no_txt) as TextView
        val yes_txt = dialog.findViewById(R.id.yes_txt) as TextView

        // The label texts are swapped relative to the view ids: the view yes_txt reads "NO, THANK
        // YOU" and gets the decline listener, and no_txt reads "YES" and gets the accept listener.
        yes_txt.text = "NO, THANK YOU"
        no_txt.text = "YES"

        yes_txt.setOnClickListener(NoThanksClickListener(dialog, context))
        no_txt.setOnClickListener(YesClickListener(dialog, context))

        val window = dialog.getWindow()
        // A transparent window background lets the layout's own background and shape show instead
        // of the default dialog frame.
        window!!.setBackgroundDrawableResource(android.R.color.transparent)

        dialog.show()

    }

    /**
     * Never returns null: the stored value comes back only when it is a JSONObject, and a missing
     * key, an empty string, any other type or a JSONException each give a new empty JSONObject.
     */
    fun hasJsonForKey(t: JSONObject, key: String): JSONObject {

        try {
            if (t.has(key) && t.get(key) != null && t.get(key) != "") {
                var `val` = t.get(key)
                if (`val` is JSONObject) {
                    if (`val` != null)
                        return `val`
                    else
                        return JSONObject()
                } else {
                    return JSONObject()
                }
            } else {
                return JSONObject()
            }
        } catch (e: JSONException) {

            return JSONObject()
        }

    }

    /**
     * Returns the value as text with leading and trailing characters up to and including space
     * stripped, so a number 12 gives "12" and " abc\n" gives "abc". A missing key, an empty
     * string, JSONObject.NULL or any exception of the two caught kinds all give "".
     */
    fun hasStringForKey(t: JSONObject, key: String): String {
        try {
            if (t.has(key) && t.get(key) != null && t.get(key) != "" && t.get(key) != JSONObject.NULL) {
                var strVal = t.get(key)

                if (strVal != null)
                    return strVal!!.toString().trim({ it <= ' ' })
                else
                    return ""

            } else {
                return ""
            }
        } catch (e: JSONException) {
            return ""
        } catch (e: NullPointerException) {
            return ""
        }

    }

    /**
     * Works like hasJsonForKey, but for arrays: only a JSONArray value comes back, and every other
     * case gives a new empty JSONArray.
     */
    fun hasArrayForKey(t: JSONObject, key: String): JSONArray {
        try {
            if (t.has(key) && t.get(key) != null && t.get(key) != "") {
                var `val` = t.get(key)
                if (`val` is JSONArray)
                {
                    if (`val` != null)
                        return `val`
                    else
                        return JSONArray()


                } else {
                    return JSONArray()
                }


            } else {
                return JSONArray()
            }
        } catch (e: JSONException) {
            return JSONArray()
        }

    }

    //Date
    fun getDate(servertz: String?, dateString: String?): String {

        if (servertz != null && dateString != null && servertz != "" && dateString != "") {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf.timeZone = TimeZone.getTimeZone(servertz ?: "")
            var strDate: Date? = null
            try {
                strDate = sdf.parse(dateString ?: "")
            } catch (e: ParseException) {
                e.printStackTrace()
                return ""
            }

            val sdf2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            sdf2.timeZone = TimeZone.getDefault()
            return sdf2.format(strDate)
        } else {
            return ""
        }

    }


    /**
     * Parses the input as UTC but formats in the device's default zone, so it converts a UTC
     * server time to local 12-hour text such as "Mar 5 …, 03:30 PM". A parse failure gives "".
     */
    fun convertion_date_MMM1(date: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        sdf.timeZone = TimeZone.getTimeZone("UTC")
        try {
            val mDate = sdf.parse(date)
            return SimpleDateFormat("MMM d yyyy, hh:mm aa").format(mDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * mContext must be both a TimePickerDialog.OnTimeSetListener and a FragmentActivity, because
     * both casts below throw otherwise.
     */
    fun showTimePicker(mContext: Context, hourofDay: Int, minutes: Int) {
        val now = Calendar.getInstance()

        // LAST_UPDATE_TIME is updated only when both values are non-zero, so passing hour 0 or
        // minute 0 leaves the previous value in place.
        if (hourofDay != 0 && minutes != 0) {
            LAST_UPDATE_TIME = "" + hourofDay + ":" + minutes + ":00"
        }

        // A zero hour or minute is replaced by the current clock value, so midnight or an
        // on-the-hour time cannot be passed through as given.
        val h = if (hourofDay == 0) now.get(Calendar.HOUR_OF_DAY) else hourofDay
        val m = if (minutes == 0) now.get(Calendar.MINUTE) else minutes
        // The picker opens five minutes after h:m and wraps past midnight. For example, 23:58
        // gives an hour of (23 + 63/60) % 24 = 0 and a minute of 63 % 60 = 3, so it opens at
        // 00:03. The final true selects 24-hour mode.
        val tpd = TimePickerDialog.newInstance(
            (mContext as TimePickerDialog.OnTimeSetListener)!!,
            (h + (m + 5) / 60) % 24,
            (m + 5) % 60,
            true
        )
        tpd.enableSeconds(false)
        tpd.version = TimePickerDialog.Version.VERSION_2
        //Set a Timepicker color
        tpd.accentColor = Color.parseColor("#9C27B0")
        //Set a title for Timepicker
        tpd.title = "TimeSheet Time Picker"

        // The steps are one hour, five minutes and sixty seconds, so only minutes that are
        // multiples of five can be chosen.
        tpd.setTimeInterval(1, 5, 60);
        val timepicker = mContext as FragmentActivity
        tpd.setOnCancelListener(ShowTimePickerCancelListener(mContext))
        tpd.show(timepicker.supportFragmentManager, "Timepickerdialog");
    }



    /**
     * Same output as convertion_date_MMM1, but the input is read in the device zone, so no zone
     * shift happens.
     */
    fun convertion_date_MMM(date: String): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            val mDate = sdf.parse(date)
            return SimpleDateFormat("MMM d yyyy, hh:mm aa").format(mDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Returns firstdate minus seconddate in the largest whole unit only, since each TimeUnit call
     * gives a total and not a remainder. For example, 90 minutes gives "1 hr", 26 hours gives "1
     * day", and 59 seconds gives "Just now". A negative difference also gives "Just now", and an
     * empty, null or unparsable input gives "".
     */
    fun dashtime(firstdate: String?, seconddate: String?): String {

        if (firstdate != null && seconddate != null && firstdate != "" && seconddate != "") {
            var days = 0
            var hours = 0
            var minutes = 0
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            var date1: Date? = null
            var date2: Date? = null

            try {
                date2 = format.parse(seconddate)
                try {
                    date1 = format.parse(firstdate)

                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }

            if (date1 == null || date2 == null) return ""
            val diff = date1!!.time - date2!!.time
            days = TimeUnit.MILLISECONDS.toDays(diff).toInt()
            hours = TimeUnit.MILLISECONDS.toHours(diff).toInt()
            minutes = TimeUnit.MILLISECONDS.toMinutes(diff).toInt()

            var returns = ""
            returns = if (days >= 1) {
                if (days.toLong() == 1L) {
                    days.toString() + " day"
                } else {
                    days.toString() + " days"
                }
            } else if (hours >= 1) {
                if (hours.toLong() == 1L) {
                    hours.toString() + " hr"
                } else {
                    hours.toString() + " hrs"
                }
            } else if (minutes >= 1) {

                if (minutes.toLong() == 1L) {
                    minutes.toString() + " min"
                } else {
                    minutes.toString() + " mins"
                }

            } else {
                "Just now"
            }

            return returns
        }
        return ""
    }

    /**
     * Pads 1 to 9 with a leading zero, so 7 gives "07". Zero stays "0", and negative numbers and
     * values of 10 or more are returned unchanged.
     */
    fun mins_roundoff(input: Int): String {
        var sec: String
        sec = input.toString()
        if (input < 10 && input != 0) {
            sec = "0" + input.toString()

        }

        return sec

    }

    /**
     * number must not be null. An empty string formats as 0, and other text is parsed as a double
     * and formatted with the default locale's grouping and NumberFormat's default of three
     * fraction digits, so "1234567.891" gives "1,234,567.891" in an English locale. Text that is
     * not a number throws NumberFormatException.
     */
    fun getSepareteNumbers(number: String?): String {

        val nf = NumberFormat.getInstance()
        return nf.format(if (number!!.length == 0) java.lang.Double.parseDouble("0.00") else number!!.toDouble())

    }

    /**
     * Any stored unit that does not contain "Km" is treated as miles, including an unset value.
     * Kilometres are plural above 1 and at 0, so 0.5 gives "Km" and 0 gives "Kms". Miles are
     * plural only above 1, so 0 gives "Mile". A non-numeric value throws from toFloat.
     */
    fun getDistanceUnit(settings: SharedPreferences, value: String?): String {

        if (value != null) {
            val distancecal = value!!.toFloat()
            var distanceunit = settings.getString(DISTANCEUNIT, "")
            if (distanceunit!!.contains("Km")) {
                if (distancecal > 1 || distancecal == 0.0f)
                    return "Kms"
                else
                    return "Km"
            } else {
                if (distancecal > 1)
                    return "Miles"
                else
                    return "Mile"
            }
        } else
            return ""

    }

    fun getSpeedUnit(settings: SharedPreferences): String {
        val distanceunit = settings.getString(DISTANCEUNIT, "")
        if (distanceunit!!.contains("Km"))
            return "Kmph"
        else
            return "Mph"
    }


    /**
     * Formats the current time and parses it back, which drops milliseconds. The result is true
     * only when current is strictly later than now. Equal times, earlier times and a parse failure
     * all give false.
     */
    fun Comparedate(current: String): Boolean
    {
        val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val c = Calendar.getInstance()
        val time = c.time
        val datetime = inputFormat.format(time)

        try {
            var comparison = inputFormat.parse(datetime).compareTo(inputFormat.parse(current))

            if (comparison < 0) {

                return true
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            Logcats("currentcrash",current+"date"+datetime)
        }
        Logcats("current",current+"date"+datetime)
        return false
    }

    /**
     * Builds a new list on each call, always in the order OFF DUTY, SLEEP, DRIVING, ON DUTY, so
     * callers may change it freely.
     */
    fun getRodsType() : ArrayList<String>
    {
        var dutystatus : ArrayList<String> = ArrayList()
        dutystatus.add(OFF_DUTY)
        dutystatus.add(SLEEPER)
        dutystatus.add(DRIVING)
        dutystatus.add(ON_DUTY)

        return dutystatus
    }

    /**
     * Both values are parsed as times of day on the same base day, so the test never wraps past
     * midnight: "23:00:00" against "01:00:00" gives false, and equal times also give false.
     */
    fun checktimings(time: String, endtime : String) : Boolean
    {
        val inputFormat = SimpleDateFormat("HH:mm:ss")

        try
        {
            val time_ = inputFormat.parse(time)
            val end_time = inputFormat.parse(endtime)

            return time_.before(end_time)

        }
        catch (e: ParseException)
        {
            e.printStackTrace()

        }
        return false
    }

    /**
     * Parses the four times of day the same way as checktimings. When the new start is before the
     * existing start, it returns true only when the new start is before the existing end and the
     * new end is before the existing start. When the new start is after the existing start, it
     * requires the new start and new end to be after the existing end. A new start equal to the
     * existing start falls through to false.
     */
    fun check_both_time_inbetween(sT: String?, eT: String?, nST: String, nET: String) : Boolean
    {
        val inputFormat = SimpleDateFormat("HH:mm:ss")

        try
        {
            val start_time = inputFormat.parse(sT)
            val end_time = inputFormat.parse(eT)

            val new_start_time = inputFormat.parse(nST)
            val new_end_time = inputFormat.parse(nET)

            if(new_start_time.before(start_time))
            {
                return(new_start_time.before(end_time) && new_end_time.before(start_time))
            }
            else if(new_start_time.after(start_time))
            {
                return(new_start_time.after(start_time) && new_start_time.after(end_time) && new_end_time.after(end_time))
            }

        }
        catch (e: ParseException)
        {
            e.printStackTrace()

        }
        return false
    }

    /**
     * The single-time form of check_both_time_inbetween: an earlier start must also precede the
     * existing end, a later start must also follow it, and an equal start or a parse failure
     * returns false.
     */
    fun checktime_inbetween(sT: String?, eT: String?, nST: String) : Boolean
    {
        val inputFormat = SimpleDateFormat("HH:mm:ss")

        try
        {
            val start_time = inputFormat.parse(sT)
            val end_time = inputFormat.parse(eT)

            val new_start_time = inputFormat.parse(nST )

            if(new_start_time.before(start_time))
            {
                return(new_start_time.before(end_time))
            }
            else if(new_start_time.after(start_time))
            {
                return(new_start_time.after(start_time) && new_start_time.after(end_time))
            }

        }
        catch (e: ParseException)
        {
            e.printStackTrace()

        }
        return false
    }

    fun getTotalHours(startdate: String, enddate: String): String {

        // Only hours and minutes are read, so both times sit on the same base day and seconds in
        // the input are not part of the pattern.
        val format = SimpleDateFormat("HH:mm")
        var milliseconds: Long = 0
        try {
            val sdate = format.parse(startdate)
            val edate = format.parse(enddate)

            milliseconds = edate.time - sdate.time

            // Span crosses midnight
            if (milliseconds < 0) {
                // The lenient parser takes "24:00" as midnight of the next day, so the sum below
                // is (24h − start) + end. For example, 22:00 to 01:30 gives 2h + 1.5h = 3.5h.
                val x = format.parse("24:00")

                val y = format.parse("00:00")

                milliseconds = x.time - sdate.time + (edate.time - y.time)

            }
        } catch (e: ParseException) {
            e.printStackTrace()

        }

        // Whole days are removed first; a span from the two-argument parse is always under a day.
        // A parse failure leaves 0 ms, which gives "0.0".
        val daysms= 1000 * 60 * 60 * 24
        val numDays = (milliseconds / (daysms)).toInt()
        val totalHours = milliseconds - numDays*daysms
        val hours = (totalHours / (3600000)).toInt()
        val totalMinutes = (totalHours - (3600000 * hours)).toInt()
        val minutes = totalMinutes / (60000)


        Log.i("log_tag", "Hours: " + hours + ", Mins: " + minutes)

        // Both branches build the same text. The minutes go through convertMintoPercentage, so
        // 3h30 gives "3.5", and minutes that are not a multiple of five give a fraction of 0.
        if (hours < 1) {

            val percentage = convertMintoPercentage(minutes)
            return "" + hours + "." + percentage

        } else {

            val percentage = convertMintoPercentage(minutes)

            return (hours.toString() + "." + percentage)
        }

    }



    /**
     * Keeps only the clock part as 12-hour time with an AM/PM marker, read and written in the
     * device zone. A parse failure gives "".
     */
    fun convertion_date(date: String): String {
        var sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        try {
            val mDate = sdf.parse(date)
            var outputFormat = SimpleDateFormat("hh:mm aa")
            return outputFormat.format(mDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            return ""
        }

    }

    /**
     * Any stored value that does not contain "Litre", including an unset one, gives "Gallon".
     */
    fun getFuelUnit(settings: SharedPreferences) : String
    {
        val fuelunit = settings.getString(FUELUNIT, "")
        var fuel = "Litre"
        if(!(fuelunit!!.contains("Litre"))) {
            fuel = "Gallon"
        }

        return fuel
    }

    /**
     * The input is read in the device zone. An unparsable input gives the current time, as FuelLog
     * does for the end of a trip still in progress.
     */
    fun convert_millisec(myDate: String?): Long {

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var date: Date? = null
        try {
            date = sdf.parse(myDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return date?.time ?: System.currentTimeMillis()
    }

    /**
     * The inverse of convertion_date_MMM: it reads "MMM d yyyy, hh:mm aa" in the default locale
     * and zone and returns the "yyyy-MM-dd HH:mm:ss" form, or "" if parsing fails. The second log
     * line prints the formatter object, not the result.
     */
    fun convertion_date_yyyy(date: String?): String
    {
        Logcats("date value", "check input value:" + date)
        val sdf = SimpleDateFormat("MMM d yyyy, hh:mm aa")
        try {
            val mDate = sdf.parse(date)
            val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            Logcats("date value", "check output value:" + outputFormat)
            return outputFormat.format(mDate)
        } catch (e: ParseException) {
            Logcats("date value", "check output value errror:" + e.message)
            e.printStackTrace()
            return ""
        }

    }



    /**
     * Shows whatever text is stored under FLEETMSG, which is an empty message when the key is
     * unset. The dialog needs a context that can host an AlertDialog.
     */
    fun customdialog(settings: SharedPreferences, context: Context) {
        var errormsg = settings.getString(FLEETMSG, "")
        val builder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Permission Alert")
        builder.setMessage(errormsg)
        builder.setPositiveButton("OK", CustomDialogOkListener(context))
        builder.show()
    }

    /**
     * Unlike dashtime, this gives total hours plus the leftover minutes, with singular units for 0
     * and 1. For example, 125 minutes gives "2 hrs 5 mins", 60 minutes gives "1 hr 0 min", and an
     * empty, null or unparsable input gives "".
     */
    fun shareTimeCalculation(firstdate: String?, seconddate: String?): String {

        if (firstdate != null && seconddate != null && firstdate != "" && seconddate != "") {
            var hour: Int = 0
            var minutes: Int = 0
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

            var date1: Date? = null
            var date2: Date? = null

            try {
                date2 = format.parse(seconddate)
                try {
                    date1 = format.parse(firstdate)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }

            } catch (e: ParseException) {
                e.printStackTrace()
            }

            if (date1 == null || date2 == null) return ""
            val diff = date1!!.time - date2!!.time
            hour = TimeUnit.MILLISECONDS.toHours(diff).toInt()
            minutes = TimeUnit.MILLISECONDS.toMinutes(diff).toInt() % 60

            var returns = ""
            returns = if (hour.toLong() != 0L && hour.toLong() != 1L)
                "${hour.toString()} hrs "
            else
                "${hour.toString()} hr "

            returns += if (minutes.toLong() != 0L && minutes.toLong() != 1L)
                "${minutes.toString()} mins"
            else
                "${minutes.toString()} min"

            return returns
        }
        return ""
    }

    /**
     * The "dd-MMM-yyyy" day string is the value stored under GEODATE and compared against it, so
     * it must stay the same format across calls.
     */
    fun currentdate(): String{
        val calendarDate = Calendar.getInstance()
        Logcats("Current time => ", "Current time => " + calendarDate.time)
        val df = SimpleDateFormat("dd-MMM-yyyy")
        return df.format(calendarDate.time)
    }

    fun getMyLocationAddress(context: Context, lat : Double, lang : Double, settings: SharedPreferences): String? {
        //Set Address
        val geocoder = Geocoder(context, Locale.ENGLISH)
        // This if guards the whole try expression below. When GEODATE already holds today's date,
        // which reverseGeocode writes on failure, geocoding is skipped for the rest of the day,
        // GEOLOCATION is set to "N", and the last branch returns.
        if(settings.getString(GEODATE, "")!= currentdate())

        try {
            // The geocoder is always queried, even when the cached coordinates match below. An
            // empty result list makes addresses[0] throw, which reaches the generic catch and the
            // reverseGeocode fallback.
            val addresses = geocoder.getFromLocation(lat, lang, 1)

            val latitute_value = settings.getString(COMP_MAP_LATITUTE, "")
            val Longtitude_value = settings.getString(COMP_MAP_LONGITUTE, "")

            if (latitute_value!!.length > 0 && Longtitude_value!!.length > 0) {
                // Exact double equality with the saved coordinates returns the saved address, so
                // even a tiny change in position causes a fresh lookup.
                if (latitute_value!!.toDouble() == lat && Longtitude_value!!.toDouble() == lang) {
                    return settings.getString(COMP_MAP_ADDRESS, "")
                } else {
                    addresses?.let {
                        val address = addresses[0]
                        val sb = StringBuilder()
                        Logcats("Address", "" + address)
                        // With a street name present, the text is "street,locality". Otherwise
                        // every address line is written with a trailing comma.
                        if (address.thoroughfare != null) {
                            sb.append(address!!.thoroughfare).append(",")
                            sb.append(address!!.locality)
                        } else {
                            for (i in 0..address.maxAddressLineIndex) {
                                sb.append(address.getAddressLine(i)).append(",")
                            }
                        }

                        // The new coordinates, address and GEOLOCATION "Y" are committed together,
                        // so the next call with the same point hits the cache.
                        val editor = settings.edit()
                        editor.putString(COMP_MAP_LATITUTE, lat!!.toString())
                        editor.putString(COMP_MAP_LONGITUTE, lang!!.toString())
                        editor.putString(COMP_MAP_ADDRESS, sb.toString())
                        editor.putString(GEOLOCATION, "Y")
                        editor.commit()

                        return sb.toString()
                    } ?: return "Location not found1"

                }
            } else {
                addresses?.let {
                    val address = addresses[0]
                    val sb = StringBuilder()
                    Logcats("Address", "" + address)
                    if (address.thoroughfare != null) {
                        sb.append(address!!.thoroughfare).append(",")
                        sb.append(address!!.locality)
                    } else {
                        for (i in 0..address.maxAddressLineIndex) {
                            sb.append(address.getAddressLine(i)).append(",")
                        }
                    }

                    val editor = settings.edit()
                    editor.putString(COMP_MAP_LATITUTE, lat!!.toString())
                    editor.putString(COMP_MAP_LONGITUTE, lang!!.toString())
                    editor.putString(COMP_MAP_ADDRESS, sb.toString())
                    editor.putString(GEOLOCATION, "Y")
                    editor.commit()

                    return sb.toString()
                } ?: return "Location not found2"

            }
        } catch (e: IOException) {
            e.printStackTrace()

            val editor = settings.edit()
            editor.putString(GEOLOCATION, "N")
            editor.commit()

            return "Location not found3"
        }catch (e: Exception) {
            e.printStackTrace()

            val loc = Location("")
            loc!!.latitude = lat!!
            loc!!.longitude = lang!!

            return reverseGeocode(loc, settings)
        }
        else
        {
            val editor = settings.edit()
            editor.putString(GEOLOCATION, "N")
            editor.commit()

            return "Location not found4"
        }
    }

    /**
     * Sends a GET request with the coordinates and the key stored under MAP_UNIQUE, waits up to 60
     * seconds for the response, and parses the XML reply with GoogleReverseGeocodeXmlHandler to
     * get the locality name. Any failure returns the empty string, sets GEOLOCATION to "N" and
     * stamps GEODATE with today's date, and that stamp stops getMyLocationAddress from geocoding
     * again until the day changes.
     */
    fun reverseGeocode(loc: Location, settings: SharedPreferences) : String {

        val city = ""
        try {
            val url : URL = URL("https://maps.google.com/maps/geo?q=" + loc!!.latitude.toString() + ","
                    + loc.longitude.toString() + "&output=xml&oe=utf8&sensor=true&key="+settings.getString(MAP_UNIQUE,""))
            val conn : URLConnection  = url.openConnection()
            val http =  conn as HttpURLConnection
            http.setRequestMethod("GET")
            http.setDoOutput(true)
            http.setReadTimeout(60000)
            http.connect()
            try {
                val root = http.getInputStream()
                val streamReader : InputStreamReader  =  InputStreamReader(root);
                val inputSource = InputSource(streamReader)
                val spf = SAXParserFactory.newInstance()
                val sp : SAXParser  = spf.newSAXParser()
                val xr : XMLReader = sp.getXMLReader()
                // Never resolve external entities from the response
                xr.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                val geocoder : GoogleReverseGeocodeXmlHandler  =  GoogleReverseGeocodeXmlHandler()
                xr.setContentHandler(geocoder)
                xr.parse(inputSource)
                return geocoder.getLocalityName()
            } catch (e : Exception) {

                val editor = settings.edit()
                editor.putString(GEOLOCATION, "N")
                editor.putString(GEODATE, currentdate())
                editor.commit()

                e.printStackTrace()
            }

        } catch (e : Exception) {

            val editor = settings.edit()
            editor.putString(GEOLOCATION, "N")
            editor.putString(GEODATE, currentdate())
            editor.commit()

            e.printStackTrace()
        }

        return city
    }

    /**
     * Combines the two unit settings with the same "Km" and "Litre" substring tests as
     * getDistanceUnit and getFuelUnit. If neither matches, including when neither is set, the
     * result is "Mi/Gallon".
     */
    fun getMileageUnit(settings: SharedPreferences): String {

        var miles = ""
        val distanceunit = settings.getString(DISTANCEUNIT, "")
        if (distanceunit!!.contains("Km")) {
            val fuelunit = settings.getString(FUELUNIT, "")
            if (fuelunit!!.contains("Litre")) {
                miles = "Km/Litre"
            } else {
                miles = "Km/Gallon"
            }

        } else {
            val fuelunit = settings.getString(FUELUNIT, "")
            if (fuelunit!!.contains("Litre")) {
                miles = "Mi/Litre"
            } else {
                miles = "Mi/Gallon"
            }
        }
        return miles
    }

    /**
     * value_ must not be null. The result is dp times the screen density, truncated toward zero,
     * so 16 dp on a density of 2.0 gives 32, and 10 dp on 1.5 gives 15.
     */
    fun dpconversion(value_: Int?, context: Context) :Int {
        var value = value_!!.toFloat()
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                value, context.resources.getDisplayMetrics()).toInt()
    }

    /**
     * Only exact multiples of five from 5 to 55 are listed, and any other minute value, including
     * 0, maps to 0. getTotalHours appends the result after the decimal point, so 30 gives ".5".
     */
    fun convertMintoPercentage(minutes: Int): Int {
        var percentage: Int = 0;
        when (minutes) {

            5 -> percentage = 1
            10 -> percentage = 15
            15 -> percentage = 25
            20 -> percentage = 3
            25 -> percentage = 4
            30 -> percentage = 5
            35 -> percentage = 6
            40 -> percentage = 65
            45 -> percentage = 75
            50 -> percentage = 8
            55 -> percentage = 9
        }
        return percentage

    }

    fun gets3Imageurl(context: Context, url_: String, accessKeyId: String, secretKey: String) : String
    {
        var imageurl  = ""


        return imageurl
    }

}
