/*
 * Runs the driver dashboard screen. It reads the logged-in driver's ids and token from
 * SharedPreferences, loads a monthly summary from the server, and shows it as a speedometer
 * reading plus a carousel of highlight cards. Network work runs in inner AsyncTask classes that
 * post parallel key/value lists through PostDataHelper and report back on the UI thread, where
 * they update views or preferences or start another task (RefreshKey starts AlertTask or Logout;
 * AlertTask can open the re-auth dialog). filterstartdate, filterendate, mTAG_FRAGMENT and
 * mFragment are shared state read by these tasks and by the menu, back and filter-result handlers.
 * A drawer swaps fragments into the container, and the toolbar's first menu item opens either the
 * alerts list or a filter screen, depending on which fragment is shown.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.torvenex.ForceUpdateChecker
import com.torvenex.driver.carinfo.Activity_AlertsFilter
import com.torvenex.driver.dashboard.Activity_Emergency
import com.torvenex.driver.dashboard.Alert_Activity
import com.torvenex.driver.dashboard.AudioRecordTest
import com.torvenex.driver.dashboard.CarList_Activity
import com.torvenex.driver.dashboard.Incidence_Activity
import com.torvenex.driver.dashboard.MyVehicle_Activity
import com.torvenex.driver.dashboard.ProofOfDeliveryList_Activity
import com.torvenex.driver.dashboard.RODS_Summary_Activity
import com.torvenex.driver.dashboard.TripReport_Activity
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.torvenex.driver.utils.Speedometer
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.squareup.picasso.Picasso
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import org.json.JSONObject

/**
 * Implements the outer drawer's item callback and the force-update callback. Because _menu is
 * lateinit, onCreateOptionsMenu must have run before loadFragment or onBackPressed touch it.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, ForceUpdateChecker.OnUpdateNeededListener {

    internal lateinit var speedometer: Speedometer
    /**
     * These four ids are read once in onCreate and sent by AlertTask, so values saved to settings
     * later only reach AlertTask after the next onCreate.
     */
    private var UserToken: String? = null
    private var VinNumber: String? = null
    private var FleetId: String? = null
    private var DriverId: String? = null
    private lateinit var speed_maxValue: TextView
    internal lateinit var speed_Value: TextView
    /**
     * Assigned only after startRecording has started the recorder, and cleared by stopRecording;
     * null means nothing is recording.
     */
    private var recorder: MediaRecorder? = null
    /**
     * The last fragment passed to loadFragment, which onActivityResult reloads with the filter
     * dates. mTAG_FRAGMENT leaves TAG_EMPTY only through loadFragment, so this is set whenever the
     * filter screen can be opened.
     */
    private var mFragment: Fragment? = null
    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Captured in onCreateOptionsMenu. Item 0 is the toolbar button whose icon loadFragment and
     * onBackPressed swap.
     */
    private lateinit var _menu: Menu
    private  val MIN_SCALE = 0.85f
    private  val MIN_ALPHA = 0.5f
    /**
     * The recording target, built in onCreate under the external cache directory. startRecording
     * writes to it and stopRecording logs it.
     */
    private lateinit var fileName: String
    val utils = AmberUtils()
    lateinit var view_pager: ViewPager
    /**
     * Request code for Activity_AlertsFilter. onActivityResult acts only on this code together
     * with RESULT_OK.
     */
    private val REQUEST_FILTER = 200
    internal var mHandler = Handler()
    /**
     * The date range AlertTask sends, held as yyyy-MM-dd text. onCreate, onResume and RefreshKey
     * set it to the current month's -01 to -31, the drawer handler blanks it, and onActivityResult
     * replaces it with the dates the filter screen saved.
     */
    private var filterstartdate = ""
    private var filterendate = ""
    private val audio = AudioRecordTest()
    private var bold_tf: Typeface? = null
    private var medium_tf: Typeface? = null
    /**
     * Session preference file: ids, token, auth key, units and filter values are all read from and
     * written here.
     */
    internal var settings: SharedPreferences? = null
    /**
     * A separate file that holds only the one-time help-screen flags.
     */
    private var helpSettings: SharedPreferences? = null
    /**
     * Holds the force-update dialog so that the cancel listener, which is created before the
     * dialog exists, can dismiss it later.
     */
    private var alert1: AlertDialog? = null
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    private lateinit var mTitle: TextView
    private lateinit var adapter: CarouselPagerAdapter
    /**
     * Month-only pattern. Callers append "-01" and "-31" to it to form the two ends of the range.
     */
    private var date_format =SimpleDateFormat("yyyy-MM")
    /**
     * Formats the header label as a short month name followed by the year.
     */
    private var mmmyyyy_format =SimpleDateFormat("MMM yyyy")
    private lateinit var animZoomIn: Animation
    /**
     * Overwritten with the number of highlight rows in AlertTask.onPostExecute; the pager is built
     * only when that number is above zero.
     */
    var PAGES = 3
    val LOOPS = 1000
    val count: Int = 7
    /**
     * Initial pager position. With the negative page margin, position 1 leaves card 0 peeking in
     * from the left.
     */
    val FIRST_PAGE: Int = 1
    /**
     * Tag of the fragment now shown. TAG_EMPTY means the dashboard itself, and this value decides
     * what the toolbar button does in onOptionsItemSelected.
     */
    private var mTAG_FRAGMENT: Int=0
    val BIG_SCALE = 1.0f
    val SMALL_SCALE = 0.7f
    val DIFF_SCALE = BIG_SCALE - SMALL_SCALE
    private var permissionToRecordAccepted = false
    //Remote Config keys
    var KEY_UPDATE_REQUIRED = "force_update_required"
    var KEY_CURRENT_VERSION = "force_update_current_version"
    var KEY_UPDATE_URL = "force_update_store_url"
    var versionName =""
    private lateinit var firebaseRemoteConfig: FirebaseRemoteConfig
    /**
     * Holds the last top speed from the summary, not the dial's upper limit: every branch in
     * AlertTask.onPostExecute assigns it the parsed speed.
     */
    var maxSpeed = 100f
    /**
     * Name/Value rows for the carousel. AlertTask clears and refills this list on each successful
     * load, so rows do not pile up across repeated onResume calls.
     */
    var highlights = ArrayList<HashMap<String, String>>()
    /**
     * The speed currently drawn. AlertTask.onPostExecute resets it to 0 before starting the
     * bounce.
     */
    internal var displayedSpeed =0

    /**
     * Builds the dashboard in order: preferences, remote-config defaults, the help overlay, cached
     * ids, views and their click handlers, the drawer and profile image, then the first network
     * call. The summary itself is not fetched here; onResume, which always follows, starts
     * AlertTask.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileName = externalCacheDir?.absolutePath + "/audiorecordtest.3gp"
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = ""
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        // Both preference files must be opened before any settings!! or helpSettings!! access
        // below.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        try {
            // If the package lookup fails, versionName stays empty and that empty value becomes
            // the default current version.
            versionName = packageManager
                .getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // These defaults apply until fetched values are activated: update required, the installed
        // version as the current version, and the store page as the update URL.
        val updayeRequired = true
        val currentVersion =versionName
        val updayeUrl = "https://play.google.com/store/apps/details?id=com.torvenex.driver"
        val defaultValue = HashMap<String, Any>()
        defaultValue[KEY_UPDATE_REQUIRED] = updayeRequired
        defaultValue[KEY_CURRENT_VERSION] = currentVersion
        defaultValue[KEY_UPDATE_URL] = updayeUrl
        firebaseRemoteConfig.setDefaultsAsync(defaultValue)
        // fetch(60) accepts cached values up to 60 seconds old. On success, fetchAndActivate
        // fetches again and makes the values active for later reads.
        firebaseRemoteConfig
            .fetch(60)
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful()) {
                        firebaseRemoteConfig.fetchAndActivate()
                    }
                }
            })
        // check() runs right after the fetch is started and does not wait for its listener. When
        // an update is needed, it calls onUpdateNeeded below.
        ForceUpdateChecker.with(this).onUpdateNeeded(this).check()


        //Create Help Screen
        if (!(helpSettings!!.getBoolean(utils.helpflag_dashboard, false))) {
            // A full-screen translucent overlay, shown only while the dashboard help flag is
            // unset.
            val myCustomDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            val inflater = layoutInflater
            val view = inflater.inflate(R.layout.helpscreen1, null)
            myCustomDialog.setContentView(view)
            myCustomDialog.setCancelable(true)
            myCustomDialog.show()
            // The flag is committed synchronously as soon as the overlay appears, so leaving the
            // app before tapping the overlay still counts as having seen it.
            helpSettings!!.edit().putBoolean(utils.helpflag_dashboard, true).commit()
            val rlt_help1 = view.findViewById<View>(R.id.rlt_help1) as RelativeLayout
            val img_banner = view.findViewById<View>(R.id.img_banner) as ImageView
            img_banner.setBackgroundResource(R.drawable.helpscreen_dashboard)
            // Tapping either the banner image or its container closes the overlay.
            img_banner.setOnClickListener { myCustomDialog.dismiss() }
            rlt_help1.setOnClickListener { myCustomDialog.dismiss() }
        }
        // The screen starts on the dashboard, so the toolbar button begins in its alerts role.
        mTAG_FRAGMENT= utils.TAG_EMPTY!!

        // Missing keys become empty strings rather than null.
        FleetId = settings!!.getString(utils.FLEETID, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")

        view_pager = findViewById<View>(R.id.pager) as ViewPager
        mTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
        speed_Value = findViewById<View>(R.id.txt_speed_Value) as TextView
        speed_maxValue = findViewById<View>(R.id.txt_speed_maxValue) as TextView
        val month_yearTxt = findViewById<View>(R.id.month_yearTxt) as TextView
        val mclendar = Calendar.getInstance()
        // The header shows the current month, for example the month's short name followed by the
        // four-digit year.
        month_yearTxt.text = mmmyyyy_format!!.format(mclendar.time)
        mTitle.text = resources.getString(R.string.dashboard)
        speedometer = findViewById<View>(R.id.Speedometer) as Speedometer
        // Both typefaces are loaded once here and reused by the three tab handlers to mark which
        // tab is selected.
        bold_tf = Typeface.createFromAsset(resources.assets, "fonts/Roboto-Bold.ttf")
        medium_tf = Typeface.createFromAsset(resources.assets, "fonts/Roboto-Medium.ttf")
        val txt_drivername = findViewById<View>(R.id.txt_drivername) as MyTextView
        // Falls back to a fixed default name when no driver name is stored.
        txt_drivername.text = settings!!.getString(utils.DRIVER_NAME, "Amber Driver")
        (findViewById<View>(R.id.overall_txt) as MyTextView).setTypeface(bold_tf, Typeface.BOLD)
        (findViewById<View>(R.id.overall_txt) as MyTextView).setTextColor(resources.getColor(R.color.white))
        (findViewById<View>(R.id.weekly_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
        (findViewById<View>(R.id.weekly_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
        (findViewById<View>(R.id.daily_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
        (findViewById<View>(R.id.daily_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
        (findViewById<View>(R.id.overall_view) as TextView).visibility=View.VISIBLE
        (findViewById<View>(R.id.weekly_view)as TextView).visibility=View.GONE
        (findViewById<View>(R.id.daily_view)as TextView).visibility=View.GONE

        (findViewById<View>(R.id.daily_txt) as MyTextView).setOnClickListener(object : View.OnClickListener {
            // Each tab handler restyles all three labels (its own bold white, the others medium
            // light_white) and shows only its own underline. No figures are reloaded; only a
            // Coming Soon toast appears.
            override fun onClick(v: View) {
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTypeface(bold_tf, Typeface.BOLD)
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTextColor(resources.getColor(R.color.white))
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.overall_view) as TextView).visibility=View.GONE
                (findViewById<View>(R.id.weekly_view) as TextView).visibility=View.GONE
                (findViewById<View>(R.id.daily_view) as TextView).visibility=View.VISIBLE
                Toast.makeText(getApplicationContext(),"Coming Soon", Toast.LENGTH_SHORT).show()
            }
        })
        (findViewById<View>(R.id.weekly_txt) as MyTextView).setOnClickListener(object : View.OnClickListener {
            // Same restyling as the daily handler, with the weekly tab selected.
            override fun onClick(v: View) {
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTypeface(bold_tf, Typeface.BOLD)
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTextColor(resources.getColor(R.color.white))
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.overall_view)as TextView).visibility=View.GONE
                (findViewById<View>(R.id.weekly_view)as TextView).visibility=View.VISIBLE
                (findViewById<View>(R.id.daily_view)as TextView).visibility=View.GONE
                Toast.makeText(getApplicationContext(),"Coming Soon", Toast.LENGTH_SHORT).show()
            }
        })
        (findViewById<View>(R.id.overall_txt) as MyTextView).setOnClickListener(object : View.OnClickListener {
            // Same restyling as the daily handler, with the overall tab selected.
            override fun onClick(v: View) {
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTypeface(bold_tf, Typeface.BOLD)
                (findViewById<View>(R.id.overall_txt) as MyTextView).setTextColor(resources.getColor(R.color.white))
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.weekly_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTypeface(medium_tf, Typeface.NORMAL)
                (findViewById<View>(R.id.daily_txt) as MyTextView).setTextColor(resources.getColor(R.color.light_white))
                (findViewById<View>(R.id.overall_view)as TextView).visibility=View.VISIBLE
                (findViewById<View>(R.id.weekly_view)as TextView).visibility=View.GONE
                (findViewById<View>(R.id.daily_view)as TextView).visibility=View.GONE
                Toast.makeText(getApplicationContext(),"Coming Soon", Toast.LENGTH_SHORT).show()
            }
        })


        (findViewById<View>(R.id.linear_fuel) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            // Each dashboard tile below starts its own activity with no extras.
            override fun onClick(v: View) {
                val carListIntent = Intent(this@MainActivity, CarList_Activity::class.java)
                startActivity(carListIntent)
            }

        })
        (findViewById<View>(R.id.linear_proof) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val proofIntent = Intent(this@MainActivity, ProofOfDeliveryList_Activity::class.java)
                startActivity(proofIntent)
            }

        })
        (findViewById<View>(R.id.linear_report) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val incidenceIntent = Intent(this@MainActivity, Incidence_Activity::class.java)
                startActivity(incidenceIntent)
            }
        })
        (findViewById<View>(R.id.linear_sos) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val sosIntent = Intent(this@MainActivity,Activity_Emergency::class.java)
                startActivity(sosIntent)
            }
        })
        (findViewById<View>(R.id.linear_trip) as LinearLayout).setOnClickListener(View.OnClickListener {
                // The trip filters are blanked and the older-than-six-months flag is turned off
                // before the trip report opens, so it always starts unfiltered.
                val editPref = settings!!.edit()
                editPref.putString(utils.FILTER, "")
                editPref.putString(utils.FILTER_STARTDATE, "")
                editPref.putString(utils.FILTER_ENDDATE, "")
                editPref.putBoolean(utils.OLDERTHAN_6MONTHS, false)
                editPref.commit()
                val intent = Intent(this@MainActivity, TripReport_Activity::class.java)
                startActivity(intent)
        })
        (findViewById<View>(R.id.linear_hos) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val hosIntent = Intent(this@MainActivity, RODS_Summary_Activity::class.java)
                startActivity(hosIntent)
            }
        })
        (findViewById<View>(R.id.navi_img)as ImageView).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                Toast.makeText(getApplicationContext(),"Coming Soon", Toast.LENGTH_SHORT).show()
            }
        })
        (findViewById<View>(R.id.myvehicle_linear) as LinearLayout).setOnClickListener {
            startActivity(Intent(getApplicationContext(), MyVehicle_Activity::class.java))
        }
        (findViewById<View>(R.id.live_video_linear) as LinearLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                Toast.makeText(getApplicationContext(),"Coming Soon", Toast.LENGTH_SHORT).show()
                 }

        })

        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        // Calling syncState after the toggle is registered brings the toolbar's drawer icon into
        // step with the drawer's current open or closed state.
        toggle = ActionBarDrawerToggle(this, drawer, findViewById<View>(R.id.toolbar) as Toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawer.setDrawerListener(toggle)
        toggle.syncState()
        // Three NavigationViews share the drawer. The container only closes the drawer (via
        // onNavigationItemSelected below), nav_view swaps fragments, and nav_view_footer handles
        // logout.
        val navigationView = findViewById<View>(R.id.nav_view_container) as NavigationView
        val nav_view = findViewById<View>(R.id.nav_view) as NavigationView
        val nav_view_footer = findViewById<View>(R.id.nav_view_footer) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)
        // The name and photo views live in nav_view's first header.
        val v = nav_view.getHeaderView(0)
        var txt_drivernamemenu= v.findViewById<View>(R.id.txt_drivernamemenu) as TextView
        var img_profile= v.findViewById<View>(R.id.imageView) as ImageView
        txt_drivernamemenu.text=settings!!.getString(utils.DRIVER_NAME, "Amber Driver" )
        val transformation = CropCircleTransformation()
        val driver_img = settings!!.getString(utils.DRIVER_IMG, "")
        // Picasso rejects an empty path by throwing, so an empty stored image goes straight to the
        // drawable fallback.
        if (driver_img!!.length != 0) {
            // The same circular-cropped image fills both the drawer header and the toolbar's
            // img_profile. The catch only covers exceptions thrown while the request is set up;
            // Picasso reports download failures asynchronously.
            try {
                           Picasso.get().load(settings!!.getString(utils.DRIVER_IMG, ""))
                    .transform(transformation).into(img_profile)
                Picasso.get().load(settings!!.getString(utils.DRIVER_IMG, ""))
                    .transform(transformation).into(findViewById<ImageView>(R.id.img_profile))
            } catch (e: Exception) {
                Picasso.get().load("drawable://" + R.drawable.drivericon).transform(transformation).into(img_profile)
                Picasso.get().load("drawable://" + R.drawable.drivericon).transform(transformation).into(findViewById<ImageView>(R.id.img_profile))
            }

        } else {
            Picasso.get().load("drawable://" + R.drawable.drivericon).transform(transformation).into(img_profile)
            Picasso.get().load("drawable://" + R.drawable.drivericon).transform(transformation).into(findViewById<ImageView>(R.id.img_profile))
        }
        nav_view!!.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

                // Marks the tapped item, closes the drawer and blanks the date range, so a
                // fragment opened from here starts without a filter. Every branch passes an empty
                // bundle.
                menuItem.isChecked = true
                drawer!!.closeDrawers()
                filterstartdate = ""
                filterendate = ""
                val mBundle = Bundle()
                // An id not listed below does nothing beyond the steps above.
                when (menuItem.getItemId()) {
                    // Returning to the dashboard also goes through loadFragment, using TAG_EMPTY,
                    // which restores the notification icon on the toolbar button.
                    R.id.nav_dashboard -> {
                        val fragment = EmptyFragment()
                        mTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
                        mTitle.setText("Dashboard")
                        loadFragment(fragment, utils.TAG_EMPTY!!, mBundle)
                    }
                    R.id.nav_hos -> {
                        val fragment = Alert_Fragment()
                        mTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
                        mTitle.setText("Alert")
                        loadFragment(fragment, utils.TAG_ALERT!!, mBundle)
                    }
                    R.id.nav_schedule -> {
                        val fragment = Schedule_Fragment()
                        mTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
                        mTitle.setText("Schedule")
                        loadFragment(fragment, utils.TAG_SCHEDULE!!, mBundle)
                    }
                    R.id.nav_timesheet -> {
                        val frrgment = TimeSheet_Frrgment()
                        mTitle = toolbar.findViewById<View>(R.id.toolbar_title) as TextView
                        mTitle.setText("Time Sheet")
                        loadFragment(frrgment, utils.TAG_TIMESHEET!!, mBundle)
                    }
                }

                return true
            }
        })
        nav_view_footer!!.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {

                // Logout runs only when there is a data connection; otherwise the internet alert
                // is shown and the local session is kept.
                menuItem.isChecked = true
                val isInternet = utils.isDataConnected(getApplicationContext())
                if (!isInternet) utils.InternetAlert(this@MainActivity)
                else Logout().execute()
                drawer.closeDrawers()
                return true
            }
        })
        animZoomIn = AnimationUtils.loadAnimation(applicationContext, R.anim.dashboard_bounce)
        // The listener receives this activity; the bounce is started later, by
        // AlertTask.onPostExecute.
        animZoomIn.setAnimationListener(SpeedAnimationListener(this))
        val imageview = findViewById<View>(R.id.score_img) as FrameLayout
        imageview.visibility= View.VISIBLE
        // With a connection, the push token is registered and the range is set to the current
        // month; without one, only the alert is shown.
        val isInternet = utils.isDataConnected(getApplicationContext())
        if (!isInternet) utils.InternetAlert(this@MainActivity)
        else{
            PushTokenReg().execute()
            val mclendar = Calendar.getInstance()
            // date_format yields the year and month, so the range becomes that month's "-01"
            // through "-31".
            filterstartdate = date_format!!.format(mclendar.time) + "-01"
            filterendate = date_format!!.format(mclendar.time) + "-31"
        }
    }

    /**
     * Runs after onCreate and on every return to the screen. With no connection the alert shows;
     * an empty stored auth key (MessageIdauth) opens unAuthDialog instead of loading; otherwise
     * the current month's summary reloads. onActivityResult runs before this, so filter dates it
     * set reach the fragment's bundle while AlertTask here still uses the current month.
     */
    override fun onResume() {
        super.onResume()
        val isInternet = utils.isDataConnected(getApplicationContext())
        if (!isInternet) utils.InternetAlert(this@MainActivity)
        else if (settings!!.getString(utils.MessageIdauth, "")!!.length == 0) {
            unAuthDialog()
        } else {

            val mclendar = Calendar.getInstance()
            filterstartdate = date_format!!.format(mclendar.time) + "-01"
            filterendate = date_format!!.format(mclendar.time) + "-31"
            AlertTask().execute("")
        }

    }

    /**
     * Back first closes an open drawer. With fragments on the back stack, a single press pops
     * every entry and returns straight to the dashboard. Only when the stack is empty does the
     * activity handle back itself.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        val count = fm.getBackStackEntryCount()
        utils.Logcats("tag", "message count;" + count)
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else if (count != 0) {

            // With 2 entries, for example, popBackStack is queued twice. Each pass writes the same
            // dashboard state: TAG_EMPTY, the notification icon and the Dashboard title.
            for (i in 0 until count) {
                utils.Logcats("tag", "message count;" + count + " == " + i)
                fm.popBackStack()
                mTAG_FRAGMENT =utils.TAG_EMPTY!!
                // Requires _menu, so this path depends on onCreateOptionsMenu having run.
                val itemMessage1 = _menu.getItem(0)
                itemMessage1.setIcon(ContextCompat.getDrawable(this, R.drawable.notification))
                mTitle.setText("Dashboard")

            }

        } else {

            super.onBackPressed()

        }
    }

    // Show Update Dialog
    override fun onUpdateNeeded(updateUrl: String) {
        // Shows a cancelable dialog built from the force_update layout. The update button opens
        // updateUrl through redirectStore, and cancel dismisses through alert1. The dialog stays
        // open after update is tapped.
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.force_update, null)
        val update = view.findViewById(R.id.update) as MyTextView
        val cancel = view.findViewById(R.id.cancel) as MyTextView
         val builder = AlertDialog.Builder(this@MainActivity, R.style.AppCompatAlertDialogStyle)
        builder.setView(view)
        builder.setCancelable(true)
        update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                redirectStore(updateUrl)
            }

        })
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (alert1 != null)
                    alert1!!.dismiss()
            }

        })
        alert1 = builder.create()
        if (alert1 != null) {
            alert1!!.show()
        }

    }

    private fun redirectStore(updateUrl:String){
        // ACTION_VIEW lets the system choose which app handles the URL. startActivity throws
        // ActivityNotFoundException when no app can handle it.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(i)
    }

    /**
     * Stores the menu for later icon swaps and sets item 0 to the notification icon. If the
     * PushNotification preference is non-empty and there is a connection, menu creation also
     * clears the vehicle filters and opens Alert_Activity right away.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        _menu = menu
        getMenuInflater().inflate(R.menu.main, _menu)
        val itemMessage = _menu.getItem(0)

        itemMessage.setIcon(ContextCompat.getDrawable(this, R.drawable.notification))
        if (settings!!.getString(utils.PushNotification, "")!!.length != 0) {
            val isInternet = utils.isDataConnected(getApplicationContext())
            if (!isInternet) {
                utils.InternetAlert(this)
            } else {
                val editPref = settings!!.edit()
                editPref.putString(utils.VEHICLE_FILTER, "")
                editPref.putString(utils.VEHICLE_FILTER_SELECT, "")
                editPref.putString(utils.VEHICLE_FILTER_STARTDATE, "")
                editPref.putString(utils.VEHICLE_FILTER_ENDDATE, "")
                editPref.putBoolean(utils.OLDERTHAN_6MONTHS, false)
                editPref.commit()
                val intent = Intent(this, Alert_Activity::class.java)
                startActivity(intent)
            }
        }

        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.getItemId()

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // On the dashboard (TAG_EMPTY), the button opens the alerts list with the vehicle
            // filters cleared. On any other fragment, it opens the filter screen for a result,
            // which onActivityResult handles.
            if(mTAG_FRAGMENT== utils.TAG_EMPTY) {
                val isInternet = utils.isDataConnected(getApplicationContext())
                if (!isInternet) {
                    utils.InternetAlert(this)
                } else {
                    val editPref = settings!!.edit()
                    editPref.putString(utils.VEHICLE_FILTER, "")
                    editPref.putString(utils.VEHICLE_FILTER_SELECT, "")
                    editPref.putString(utils.VEHICLE_FILTER_STARTDATE, "")
                    editPref.putString(utils.VEHICLE_FILTER_ENDDATE, "")
                    editPref.putBoolean(utils.OLDERTHAN_6MONTHS, false)
                    editPref.commit()
                    val intent = Intent(this, Alert_Activity::class.java)
                    startActivity(intent)
                }
            } else {
                val intent = Intent(getApplicationContext(), Activity_AlertsFilter::class.java)
                startActivityForResult(intent, REQUEST_FILTER)
            }

            return true
        }

        // Any other id goes to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Listener for the outer container view only: it closes the drawer and reports the item as
     * handled, without changing the fragment.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
        drawer.closeDrawer(GravityCompat.START)
        return true
    }


    /**
     * Replaces the container's fragment and records the tag and fragment as the current screen.
     * The toolbar icon becomes notification for TAG_EMPTY and filter otherwise. For any tag except
     * TAG_GOBACK, the replace is committed onto the back stack under the tag's text, which
     * onBackPressed later pops.
     */
    fun loadFragment(fragment: Fragment, tag: Int, mBundle: Bundle) {

        utils.Logcats("tGASD", "ARGUMENTS:" + mBundle.getString("StartDate") + ";")
        // The bundle is attached before the replace so the fragment can read it. From
        // onActivityResult, the same fragment instance receives new arguments.
        fragment.setArguments(mBundle)
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        // Int tags are stored as text, so tag 3 becomes "3". The lookups below use the same
        // conversion.
        ft.replace(R.id.container, fragment, "" + tag)
        mTAG_FRAGMENT =tag
        mFragment = fragment

        utils.Logcats("tag", "menut fragment tag:" + mTAG_FRAGMENT)

        if (mTAG_FRAGMENT== utils.TAG_EMPTY) {
            val itemMessage = _menu.getItem(0)

            itemMessage.setIcon(ContextCompat.getDrawable(this, R.drawable.notification))
        } else {
            val itemMessage = _menu.getItem(0)

            itemMessage.setIcon(ContextCompat.getDrawable(this, R.drawable.filter))
        }
        // With TAG_GOBACK the replace is not added to the back stack. Each of the alert, hos,
        // timesheet and schedule fragments still found by tag is removed, and a back-stack pop is
        // queued for it.
        if (tag == utils.TAG_GOBACK) {

            val fragment1 = fm.findFragmentByTag("" + utils.TAG_SCHEDULE)
            val fragment4 = fm.findFragmentByTag("" + utils.TAG_TIMESHEET)
            val fragment3 = fm.findFragmentByTag("" + utils.TAG_HOS)
            val fragment2 = fm.findFragmentByTag("" + utils.TAG_ALERT)
            if (fragment2 != null) {
                ft.remove(fragment2)
                fm.popBackStack()
                ft.commit()
            }


            if (fragment3 != null) {
                ft.remove(fragment3)
                fm.popBackStack()
                ft.commit()
            }
            if (fragment4 != null) {
                ft.remove(fragment4)
                fm.popBackStack()
                ft.commit()
            }
            if (fragment1 != null) {
                ft.remove(fragment1)
                fm.popBackStack()
                ft.commit()
            }
        } else {
            ft.addToBackStack("" + tag)
            ft.commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the filter screen counts. The dates that screen saved in settings
        // are read back and passed as StartDate and EndDate to the fragment now shown, which is
        // reloaded under its current tag.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_FILTER) {
            filterendate = "" + settings!!.getString(utils.FILTER_ENDDATE, "")
            filterstartdate = "" + settings!!.getString(utils.FILTER_STARTDATE, "")
            val mBundle = Bundle()
            mBundle.putString("StartDate", filterstartdate)
            mBundle.putString("EndDate", filterendate)
            loadFragment(mFragment!!, mTAG_FRAGMENT!!, mBundle)
        }
    }

    /**
     * Entry point for audio capture: true starts a new recording into fileName, and false stops
     * the current one.
     */
    fun onRecord(start: Boolean) {
        if (start) {
            startRecording()

        } else {
            stopRecording()
        }
    }

    private fun startRecording() {
            // Sets up a fresh recorder for microphone input into a 3GP file with AMR narrowband
            // encoding. Source, format, file, then encoder is the order MediaRecorder requires.
            val recorder = MediaRecorder()
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder!!.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP)
            recorder!!.setOutputFile(fileName)
            recorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)

             try {
                 recorder!!.prepare()
             } catch (e: IOException) {
                 // A prepare failure is only logged.
                 Log.e("LOG_TAG", "prepare() failed")
             }

             recorder!!.start()
            // The field is set only after start succeeds, so stopRecording finds the running
            // instance.
            this.recorder  = recorder


    }
    private fun stopRecording() {
        // apply runs only when a recorder exists. Clearing the field afterwards makes a second
        // stop do nothing.
        recorder?.apply {
            stop()
            release()
        }
        recorder = null

        utils.Logcats("tag", "fileName:" + fileName)
    }
    fun forceLogut(){
        // A non-cancelable dialog whose only button logs out, so back and outside taps cannot
        // close it.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_logout)
        dialog.setCancelable(false)
        val btn_submit = dialog.findViewById(R.id.btn_submit) as Button
        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                Logout().execute()
            }
        })
        // A transparent window background lets the layout's own shape show.
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }
    //UnAuthourize Dialog
    fun unAuthDialog() {
        //UnAuthorise Dialog
        val dialog = Dialog(this@MainActivity)
        // Re-authorisation prompt, shown when no auth key is stored or when the summary returns
        // ForceLogoutFlag "Y". Submit logs out. Cancel first reveals the password row, and on a
        // later press sends the password through RefreshKey.
        dialog.setContentView(R.layout.dialog_unathuraized)
        dialog.setCancelable(true)
        val btn_submit = dialog.findViewById(R.id.btn_submit) as Button
        val btn_cancel = dialog.findViewById(R.id.btn_cancel) as Button
        val edt = dialog.findViewById(R.id.unathuPswdEdt) as EditText
        val linr = dialog.findViewById(R.id.paswd_linear) as LinearLayout
        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                Logout().execute()

            }
        })
        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                val password = edt.getText().toString()
                // Trimming with it <= ' ' strips spaces and control characters from both ends. A
                // blank result only shows the login_pwd toast and leaves the dialog open.
                val str_password = password.trim({ it <= ' ' })
                // The first press only reveals the hidden password row; the password is checked
                // from the next press on.
                if (!linr.isShown()) {
                    linr.setVisibility(View.VISIBLE)
                } else {
                    if (str_password.length == 0) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.login_pwd), Toast.LENGTH_SHORT).show()
                    } else {
                        // The dialog closes before the connection check, so without a connection
                        // only the internet alert remains until onResume shows the prompt again.
                        dialog.dismiss()
                        val isInternet = utils.isDataConnected(getApplicationContext())
                        if (!isInternet) utils.InternetAlert(this@MainActivity)
                        else
                            RefreshKey().execute(str_password)
                    }
                }
            }
        })
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Sends the typed password, with the stored driver, login and fleet ids, to the refresh-key
     * endpoint. On success with ForceLogoutFlag "N", it saves the returned Message_Id as
     * MessageIdauth and reloads the summary. Any other outcome, including a failed or unparsable
     * response, ends in Logout.
     */
    private inner class RefreshKey: AsyncTask<String, Void, Boolean>(){
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        private var mProgressHUD = ProgressHUD(getApplicationContext())
        /**
         * Stays "N" unless a successful response supplies a different flag.
         */
        var LogoutFlag= "N"
        var str_au_kay = ""
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@MainActivity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {e.printStackTrace()}

            // Never null here, because doInBackground returns a non-null Boolean on every path.
            if (aBoolean!!) {
                if (LogoutFlag.equals("N")){
                    val edit = settings!!.edit()
                    // Storing this key is what stops onResume from reopening the prompt.
                    edit.putString(utils.MessageIdauth, str_au_kay)
                    edit.commit()

                    val mclendar = Calendar.getInstance()
                    filterstartdate = date_format!!.format(mclendar.time) + "-01"
                    filterendate = date_format!!.format(mclendar.time)+ "-31"
                    AlertTask().execute("")
                }
                else{
                    Logout().execute()
                }


            } else {
                Logout().execute()
            }

        }

        /**
         * Keys and values are built as parallel lists in the same order. Trimming strips stray
         * whitespace from the endpoint constant.
         */
        override fun doInBackground(vararg params: String): Boolean {
            try {
                keys.add("DriverId")
                values.add("" + settings!!.getString(utils.DRIVERID, ""))
                keys.add("Password")
                values.add(params[0])
                keys.add("DriverLoginId")
                values.add("" + settings!!.getString(utils.USERNAME, ""))
                keys.add("FleetId")
                values.add("" + settings!!.getString(utils.FLEETID, ""))
                val helper = PostDataHelper(keys,values,this@MainActivity)
                val response = helper.postDataNew(utils.DRIVER_REFRESHKEY.trim({ it <= ' ' }))
                utils.Logcats("tag"," main activity refresh key response received")
                val json = JSONObject(response)
                // Only a success value of "Y" returns true; any other value falls through to the
                // final false.
                if (utils.hasStringForKey(json,"success")=="Y"){
                    LogoutFlag = utils.hasStringForKey(json,"ForceLogoutFlag")
                    str_au_kay = utils.hasStringForKey(json,"Message_Id")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false;
            }
            return false
        }
    }

    //Logout method
    private inner class Logout: AsyncTask<String, Void, Boolean>(){
        /**
         * Posts the driver id, push token and fleet id to the logout endpoint. Only a success "Y"
         * clears the session preferences and returns true, after which onPostExecute opens
         * LoginActivity and finishes this screen. On failure the HUD closes and the user stays
         * here, still logged in locally.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        private var mProgressHUD = ProgressHUD(getApplicationContext())
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@MainActivity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            try {
                mProgressHUD.dialogcancel()
            } catch (e: Exception) {e.printStackTrace()}

            if (aBoolean!!) {
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
            }
        }

        override fun doInBackground(vararg params: String?): Boolean {
            try {
                keys.add("DriverId")
                values.add("" + settings!!.getString(utils.DRIVERID, ""))
                keys.add("PushToken")
                values.add("" + settings!!.getString(utils.PushToken, ""))
                keys.add("FleetId")
                values.add("" + settings!!.getString(utils.FLEETID, ""))
                val helper = PostDataHelper(keys,values,this@MainActivity)
                val response = helper.postDataNew(utils.LOGOUT.trim({ it <= ' ' }))
                val json = JSONObject(response)
                if (utils.hasStringForKey(json,"success")=="Y"){
                    // clear() wipes every key in this preference file. The help-screen flag lives
                    // in helpSettings, a separate file, so the help screen does not reappear after
                    // the next login.
                    val edit = settings!!.edit()
                    edit.clear()
                    edit.commit()
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false;
            }
            return false
        }
    }

    //PushTokenReg method
    private inner class PushTokenReg: AsyncTask<String, Void, Boolean>(){
        /**
         * Registers the stored push token for the driver when the dashboard is created with a
         * connection. The server's reply is not read, and no view changes afterwards.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        val edit1 = settings!!.edit()


        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)

            aBoolean!!
        }


        override fun doInBackground(vararg params: String?): Boolean {
            try {
                keys.add("DriverId")
                values.add("" + settings!!.getString(utils.DRIVERID, ""))
                keys.add("PushToken")
                values.add("" + settings!!.getString(utils.PushToken, ""))
                val helper = PostDataHelper(keys,values,this@MainActivity)
                helper.postDataNew(utils.REGISTERPUSH.trim({ it <= ' ' }))

            } catch (e: Exception) {
                e.printStackTrace()
                return false;
            }
            return false
        }
    }

     /**
      * Loads the driver's summary for the range in filterstartdate and filterendate.
      * doInBackground saves the distance, fuel and currency units, rebuilds highlights and keeps
      * the top speed. onPostExecute scales the speedometer, starts the bounce and builds the
      * carousel, or opens unAuthDialog when the server set ForceLogoutFlag "Y". A new instance is
      * needed for each run, because an AsyncTask executes only once.
      */
     inner class AlertTask: AsyncTask<String, Void, Boolean>() {
        internal var context: Context? = null
        internal var enginestatus: String? = null
        internal var enginecount: String?=null
        internal var response: String? = null
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        var mProgressHUD = ProgressHUD(this@MainActivity)
        var tripcount: String? = ""
        /**
         * Starts at "0.0" so onPostExecute can parse it even after a failed request, which leaves
         * the dial on the 100 scale.
         */
        var topspeed: String? = "0.0"
        var error: String? = ""
        var error2: String?=""
        /**
         * Set to "Y" only by a successful response that asks for a forced logout.
         */
        var LogoutFlag= "N"

        override fun onPreExecute() {
            mProgressHUD.show(this@MainActivity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)

        }

        override fun doInBackground(vararg params: String): Boolean {

            try {
                // Besides the ids cached in onCreate, the request sends a fixed DeviceOffset, page
                // 1 and an empty Limit.
                keys.add("FleetId")
                if(FleetId!=null) values.add(FleetId!!)
                keys.add("Vin")
                if(VinNumber!=null) values.add(VinNumber!!)
                keys.add("UserToken")
                if(UserToken!=null) values.add(UserToken!!)
                keys.add("DriverId")
                if(DriverId!=null) values.add(DriverId!!)
                keys.add("DeviceOffset")
                values.add("19800")
                keys.add("Page")
                values.add("1")
                keys.add("Limit")
                values.add("")
                keys.add("CustomStartDate")
                // Each end of the range gets a day-boundary time: "-01" becomes "-01 00:00:00" and
                // "-31" becomes "-31 23:59:59". An empty end is sent empty.
                if (filterstartdate.length!=0) values.add(filterstartdate + " 00:00:00")
                else values.add(filterstartdate)
                keys.add("CustomEndDate")
                if (filterendate.length!=0) values.add(filterendate + " 23:59:59")
                else values.add(filterendate)


                val helper = PostDataHelper(keys, values, getApplicationContext())
                val response = helper.postDataNew(utils.DRIVER_SUMMARY)
                error = response
                if (response != null) {


                    utils.Logcats("drimver summary response","drimver summary response"+response)
                    val json = JSONObject(response)

                    // A forced logout returns before anything is written, so the units and
                    // highlights keep their previous values.
                    if (utils.hasStringForKey(json, "success") == "Y") {
                        if(utils.hasStringForKey(json,"ForceLogoutFlag").equals("Y")){
                            LogoutFlag ="Y"
                            return true
                        }

                        // The units are saved before the rows are built, so the distance row below
                        // reads the fresh DISTANCEUNIT, or "Kms" when none is stored.
                        val edit = settings!!.edit()
                        edit.putString(utils.DISTANCEUNIT, utils.hasStringForKey(json, "DistanceUnit"))
                        edit.putString(utils.FUELUNIT, utils.hasStringForKey(json, "FuelUnit"))
                        edit.putString(utils.CURRENCYCODE, utils.hasStringForKey(json, "CurrencyCode"))
                        edit.commit()
                        val jsonArr = utils.hasJsonForKey(json, "items")
                        // highlights is cleared only once a successful response reaches this
                        // point, so a failed load keeps the previous rows.
                        highlights.clear()
                        tripcount = utils.hasStringForKey(jsonArr, "TripCount")
                        var totalDrivingTime = utils.hasStringForKey(jsonArr, "TotalDrivingTime")
                        var map = HashMap<String, String>()
                        map.put("Name", resources.getString(R.string.str_total_drive_Time))
                        // calculateDuration turns the decimal hour count into day, hour and minute
                        // text.
                        map.put("Value", calculateDuration(totalDrivingTime))
                        highlights.add(map)
                        var TotalDistance = utils.hasStringForKey(jsonArr, "TotalDistance")
                        var map1 = HashMap<String, String>()
                        map1.put("Name", resources.getString(R.string.str_Total_Distance))
                        map1.put("Value", TotalDistance + " " +settings!!.getString(utils.DISTANCEUNIT, "Kms"))
                        highlights.add(map1)
                        var TotalIdleTime = utils.hasStringForKey(jsonArr, "TotalIdleTime")
                        var map2 = HashMap<String, String>()
                        map2.put("Name", resources.getString(R.string.str_Total_Idle_Time))
                        map2.put("Value", calculateDuration(TotalIdleTime))
                        highlights.add(map2)
                        var TopSpeed = utils.hasStringForKey(jsonArr, "TopSpeed")
                        topspeed = TopSpeed
                        var map3 = HashMap<String, String>()
                        map3.put("Name", resources.getString(R.string.str_TopSpeed))
                        // The speed unit comes from utils.getSpeedUnit, based on the stored
                        // settings.
                        map3.put("Value", TopSpeed + " " + utils.getSpeedUnit(settings!!))
                        highlights.add(map3)

                        var SuddenAcceleration = utils.hasStringForKey(jsonArr, "SuddenAcceleration")
                        var map4 = HashMap<String, String>()
                        map4.put("Name", resources.getString(R.string.str_Sudden_Accel))
                        map4.put("Value", SuddenAcceleration)
                        highlights.add(map4)
                        var HardBreaking = utils.hasStringForKey(jsonArr, "HardBreaking")
                        var map5 = HashMap<String, String>()
                        map5.put("Name", resources.getString(R.string.str_Hard_Brake))
                        map5.put("Value", HardBreaking)
                        highlights.add(map5)

                        var Speeding = utils.hasStringForKey(jsonArr, "Speeding")
                        var map6 = HashMap<String, String>()
                        map6.put("Name", resources.getString(R.string.str_Total_Speeding))
                        map6.put("Value", Speeding)
                        highlights.add(map6)

                        // Seven rows in all: drive time, distance, idle time, top speed, sudden
                        // acceleration, hard braking and speeding.
                        return true
                    } else {

                        // A non-"Y" success value returns false, but onPostExecute still takes its
                        // normal path with the data already held.
                        return false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                error2 = e.message
             return false}
                return false
        }
        /**
         * LogoutFlag stays "N" unless the server asked for logout, so a failed load also redraws
         * the dial from topspeed and rebuilds the pager from whatever highlights holds.
         */
        override fun onPostExecute(resp: Boolean?) {
            mProgressHUD.dialogcancel()
            if (LogoutFlag.equals("N")) {
                // Picks the dial scale from the top speed: 250 gives 300, 150 gives 200, and 80
                // gives 100. Only values strictly inside 200–300 or 100–200 get the larger scales.
                var speedvalue = topspeed!!.toFloat()
                if (speedvalue < 300 && speedvalue > 200) {
                    speedometer.setMMaxSpeed(300f)
                    (findViewById<View>(R.id.txt_speed_maxValue) as MyTextView).setText("300")
                    maxSpeed = speedvalue
                } else if (speedvalue < 200 && speedvalue > 100) {
                    speedometer.setMMaxSpeed(200f)
                    (findViewById<View>(R.id.txt_speed_maxValue) as MyTextView).setText("200")
                    maxSpeed = speedvalue
                } else {
                    speedometer.setMMaxSpeed(100f)
                    (findViewById<View>(R.id.txt_speed_maxValue) as MyTextView).setText("100")
                    maxSpeed = speedvalue

                }
                // The bounce's end steps the needle up from 0 to the top speed, on every load.
                displayedSpeed = 0
                findViewById<FrameLayout>(R.id.score_img).startAnimation(animZoomIn)
                // PAGES follows the number of rows; with zero rows the existing pager is left
                // untouched.
                PAGES = highlights.size
                if (PAGES > 0) {
                    val displayMetrics = DisplayMetrics()
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                    // On a 1080 px wide screen, totalOffset is 270 and the margin is -270, so
                    // neighbouring cards overlap the centre card and show at its edges.
                    val deviceWidth = displayMetrics.widthPixels

                    val offsetBetweenPages = 4
                    val totalOffset = deviceWidth / offsetBetweenPages
                    val pageMargin = -totalOffset



                    view_pager.setPageMargin(pageMargin)
                    utils.Logcats("tag", "carousel adapter from main activity size:" + highlights!!.size)
                    // A new adapter is built on each load from the shared highlights list. The
                    // same adapter is then registered as the page-change listener.
                    adapter = CarouselPagerAdapter(this@MainActivity, getSupportFragmentManager(), highlights)
                    view_pager.setAdapter(adapter)
                    adapter.notifyDataSetChanged()

                    view_pager.addOnPageChangeListener((adapter))
                    view_pager.setCurrentItem(FIRST_PAGE)
                    // Keeps up to three pages built on each side of the current one.
                    view_pager.setOffscreenPageLimit(3)
                }
            }
            else{
               //UnAuthorise Dialog
                unAuthDialog()
            }
        }
    }

    /**
     * Turns a decimal hour count into readable text. "2.5" gives hour 2 and mins (9000 - 7200) /
     * 60 = 30. "30.25" gives hour 30, so day 1, hour2 6 and mins 15. "0.75" gives hour 0 and "45
     * Mins". In the non-zero-hour branches, hours and minutes pass through utils.mins_roundoff.
     * Null or empty input returns an empty string, and non-numeric text makes toFloat throw.
     */
    fun calculateDuration(Datetime: String?): String {
        var totalDrivingTime = ""
        if (Datetime!=null&&Datetime.length>0) {
            val hoursinterger = Datetime.toFloat()
            val hour = hoursinterger.toInt()
            // Minutes come from the fractional part and are truncated by toInt, so "1.999" gives
            // 3596.4 / 60, which is 59.
            val mins = ((3600 * hoursinterger - hour * 3600) / 60).toInt()
            if(hour>0){
                // Exactly 24 hours stays in the hours branch and is shown as 24 Hrs; only more
                // than 24 splits into days.
                if (hour>24){
                    var day = hour/24
                    var hour2 = hour%24
                    if (day==1)
                      totalDrivingTime = "" + day +" Day " + utils.mins_roundoff(hour2) + " Hrs " +  utils.mins_roundoff(mins) + " Mins"
                    else
                     totalDrivingTime = "" + day +" Day " + utils.mins_roundoff(hour2) + " Hrs " +  utils.mins_roundoff(mins) + " Mins"
                }
                else{
                    if (hour==1)
                      totalDrivingTime ="" + utils.mins_roundoff(hour)+  " Hr " +  utils.mins_roundoff(mins) + " Mins"
                    else
                        totalDrivingTime ="" + utils.mins_roundoff(hour)+  " Hrs " +  utils.mins_roundoff(mins) + " Mins"
                }

            }
            else{
                // Exactly one minute uses the singular "Min"; zero and other counts use "Mins".
                if (mins==1)
                   totalDrivingTime ="" + mins + " Min"
                else
                totalDrivingTime ="" + mins + " Mins"
            }
        }
      return totalDrivingTime
    }
}
