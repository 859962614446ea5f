/*
 * Shows one vehicle's latest reported position on a Google map and keeps it current while the
 * screen is resumed. onCreate reads the driver ID and user token from preferences and a token from
 * the launching intent, then starts a first GetLocationTask. Each task posts to the location
 * service off the main thread, writes latitude, longitude and flag into shared fields and
 * preferences, and redraws through setMapLocation. The map arrives later in onMapReady, so drawing
 * waits until googleMap is set. Getsharedetails runs on resume while the stored share flag is
 * empty and switches the header between the share state and the shared state with an expiry.
 */
package com.torvenex.driver

import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.LatLngInterpolator
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.SelectTimeActivity
import com.torvenex.driver.utils.ShareUpdateActivity
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import org.json.JSONObject

class TrackMap_Activity : AppCompatActivity(), OnMapReadyCallback {

    internal var list: List<LatLng> = ArrayList()
    private var googleMap: GoogleMap? = null
    internal var authotoken: String? = null
    internal var vinnumber: String? = null
    internal lateinit var cameraPosition: CameraPosition

    internal lateinit var rotate: Animation
    internal var DriverID: String? = null
    internal var UserToken: String? = null
    /**
     * One MarkerOptions reused for every draw; setMapLocation resets its anchor, position, title
     * and icon each time before adding it.
     */
    internal lateinit var marker: MarkerOptions
    internal lateinit var txt_fullmap_exptime: MyTextView
    internal lateinit var txt_header_fullmap: MyTextView
    internal lateinit var txt_header_share: MyTextView

    internal lateinit var llyt_fullmap_exptime: LinearLayout
    internal lateinit var rlyt_fullmap_btm: RelativeLayout
    internal lateinit var imgvw_refresh_fullmap: ImageView
    private var txt_dashboard_address: MyTextView? = null
    private var txt_fullmap_carname: MyTextView? = null
    private var txt_dashboard_value: MyTextView? = null
    private var txt_dashboard_speed: MyTextView? = null
    private var txt_dashboard_header_time: MyTextView? = null

    internal lateinit var btn_satellite1: ImageView
    internal lateinit var btn_road1: ImageView
    internal lateinit var btn_satellite_txt1: TextView
    internal lateinit var btn_road_txt1: TextView
    internal lateinit var prgsbar_share: ProgressBar

    internal lateinit var mapFragment: MapFragment

    internal var lineOptions: PolylineOptions? = null

    /**
     * Set by Getsharedetails from SharingFlag, the expiry text and Url; read when the share header
     * is tapped to pick the next screen.
     */
    internal var shareFlag = ""
    internal var exptime = ""
    internal var url = ""
    /**
     * Server ParkingFlag: "Y" selects the parking icon and parked layout, "N" the driving icon,
     * live speed and marker animation.
     */
    internal var flag = ""
    internal lateinit var llt_map: LinearLayout
    internal lateinit var llt_satellite: LinearLayout
    internal lateinit var rlyt_loationvalue_fullmap: RelativeLayout
    /**
     * Last position returned by a successful fetch; 0.0 until the first one, so a map that is
     * ready before then draws its marker at 0,0.
     */
    internal var latitude = 0.0
    internal var longitude = 0.0
    /**
     * Position before the current fetch, copied in GetLocationTask.onPreExecute; the driving
     * marker starts here and slides to latitude, longitude.
     */
    internal var previousLatitude = 0.0
    internal var previousLongitude = 0.0

    /**
     * Kept so onDestroy can cancel a task that is still running.
     */
    private var async_getlocation: AsyncTask<String, Void, Boolean>? = null
    private var async_getsharedetails: AsyncTask<String, Void, Boolean>? = null

    private var settings: SharedPreferences? = null

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    internal var Timerhandler: Handler? = Handler()

    private val utils = AmberUtils()

    /**
     * Polling every 10 seconds works only as a chain. Each run starts GetLocationTask; its
     * onPreExecute drops any pending run, and its onPostExecute posts the next one while the
     * screen is resumed.
     */
    var updateTimer: Runnable = object: Runnable {

        override fun run() {
            runOnUiThread {
                utils.Logcats("PauseStop", "Ftimer")
                async_getlocation = GetLocationTask().execute("")

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_map)
        val p = supportActionBar

        p!!.hide()
        settings = getSharedPreferences(utils.PreferenceName, Activity.MODE_PRIVATE)
        DriverID = settings!!.getString(utils.DRIVERID, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        /*Setting share flag when opening shared details*/
        val editor = settings!!.edit()
        // Clearing SHAREDFLAG makes the next onResume run the share lookup; Getsharedetails then
        // stores "N" or "Y", so later resumes skip it, while a failed lookup leaves it empty and
        // the next resume tries again.
        editor.putString(utils.SHAREDFLAG, "")
        editor.commit()
        txt_dashboard_address = findViewById(R.id.txt_dashboard_address) as MyTextView
        txt_dashboard_speed = findViewById(R.id.txt_dashboard_speed) as MyTextView
        txt_dashboard_header_time = findViewById(R.id.txt_dashboard_header_time) as MyTextView
        txt_dashboard_header_time!!.setVisibility(View.GONE)
        txt_fullmap_carname = findViewById(R.id.txt_fullmap_carname) as MyTextView
        txt_dashboard_value = findViewById(R.id.txt_dashboard_value) as MyTextView
        txt_header_fullmap = findViewById(R.id.txt_header_fullmap) as MyTextView
        txt_header_share = findViewById(R.id.txt_header_share) as MyTextView
        prgsbar_share = findViewById(R.id.prgsbar_share) as ProgressBar
        txt_fullmap_exptime = findViewById(R.id.txt_fullmap_exptime) as MyTextView
        llyt_fullmap_exptime = findViewById(R.id.llyt_fullmap_exptime) as LinearLayout
        rlyt_fullmap_btm = findViewById(R.id.rlyt_fullmap_btm) as RelativeLayout
        rlyt_loationvalue_fullmap = findViewById(R.id.rlyt_loationvalue_fullmap) as RelativeLayout
        imgvw_refresh_fullmap = findViewById(R.id.imgvw_refresh_fullmap) as ImageView
        btn_satellite1 = findViewById(R.id.btn_satellite1) as ImageView
        btn_road1 = findViewById(R.id.btn_road1) as ImageView
        btn_satellite_txt1 = findViewById(R.id.btn_satellite_txt1) as TextView
        btn_road_txt1 = findViewById(R.id.btn_road_txt1) as TextView
        llt_map = findViewById(R.id.llt_map) as LinearLayout
        llt_satellite = findViewById(R.id.llt_satellite) as LinearLayout

        // Asks the fragment for the map early; onMapReady may run before or after the first fetch
        // finishes, and both paths draw.
        initilizeMap()
        if (intent == null) {
            finish()
        }


        // rotate spins the refresh icon from GetLocationTask.onPreExecute until its onPostExecute
        // clears the animation.
        rotate = AnimationUtils.loadAnimation(this, R.anim.rotate_refresh)

        val data = intent
        val b = data.extras

        // The same intent token goes out as both AmberAuthToken and Vin in every request.
        authotoken = b!!.getString("AmberToken")
        vinnumber = authotoken
        b.getString("poly")

        // Start in the parked layout; each successful fetch replaces flag with the server's
        // ParkingFlag.
        flag = "Y"

        if (flag == "N") {
            txt_dashboard_header_time!!.setText(b.getString(getString(R.string.str_LocationTime)))
            txt_dashboard_speed!!.setVisibility(View.VISIBLE)

        } else if (flag == "Y") {
            txt_dashboard_header_time!!.setText(getString(R.string.str_for) + " ")

            b.getString(getString(R.string.str_LocationTime))!!
            txt_dashboard_speed!!.setVisibility(View.GONE)
        }

        // A tap before onMapReady has the map is let go.
        llt_satellite.setOnClickListener {
            if (googleMap == null) return@setOnClickListener
            btn_satellite1.setImageDrawable(resources.getDrawable(R.drawable.satellite_process))
            btn_satellite_txt1.setTextColor(resources.getColor(R.color.sartlite_color))

            btn_road1.setImageDrawable(resources.getDrawable(R.drawable.detail_map_deselect))
            btn_road_txt1.setTextColor(resources.getColor(R.color.sartlite_color_deselect))
            googleMap!!.setMapType(GoogleMap.MAP_TYPE_HYBRID)
        }

        llt_map.setOnClickListener {
            if (googleMap == null) return@setOnClickListener
            btn_road1.setImageDrawable(resources.getDrawable(R.drawable.map_process))
            btn_road_txt1.setTextColor(resources.getColor(R.color.sartlite_color))

            btn_satellite1.setImageDrawable(resources.getDrawable(R.drawable.detail_satellite_deselect))
            btn_satellite_txt1.setTextColor(resources.getColor(R.color.sartlite_color_deselect))
            googleMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        }

        // A case-insensitive "Y" from the last share lookup opens ShareUpdateActivity with the
        // expiry text and link; anything else, including no lookup yet, opens SelectTimeActivity.
        txt_header_share.setOnClickListener {
            if (shareFlag.equals("Y", ignoreCase = true)) {
                val intent = Intent(this, ShareUpdateActivity::class.java)
                intent.putExtra("hours", exptime)
                intent.putExtra("url", url)
                startActivity(intent)

            } else {
                val intent = Intent(this, SelectTimeActivity::class.java)
                startActivity(intent)

            }
        }
        // Manual refresh. GetLocationTask.onPreExecute removes any pending timed poll and its
        // onPostExecute posts a new one, so a tap restarts the 10-second wait.
        imgvw_refresh_fullmap.setOnClickListener { async_getlocation = GetLocationTask().execute("") }
        marker = MarkerOptions()

        // The progress bar stays up until the first fetch ends, and performClick runs that fetch
        // at once instead of waiting for the timer.
        prgsbar_share.setVisibility(View.VISIBLE)
        imgvw_refresh_fullmap.performClick()
    }

    override fun onResume() {
        super.onResume()
        initilizeMap()
        /*Getting preference value of sharing details*/
        utils.Logcats("tag", "Sharing flag:" + settings!!.getString(utils.SHAREDFLAG, "")!!)
        // Only an empty stored flag, as set in onCreate, triggers the share lookup; "Y" or "N"
        // from an earlier lookup skips it.
        if (settings!!.getString(utils.SHAREDFLAG, "")!!.equals("", ignoreCase = true)) {
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this)
            } else {
                // Calling API
                async_getsharedetails = Getsharedetails().execute("")

            }
        }
        // Polling restarts only when a connection is present; the first timed poll runs 10 s after
        // resume, and onPause and onStop remove it again.
        if (utils.isDataConnected(this)) {
            if (Timerhandler != null) {
                Timerhandler!!.removeCallbacks(updateTimer, 0)
            }
            Timerhandler!!.postDelayed(updateTimer, 10000)
        }
    }

    override fun onPause() {
        super.onPause()
        utils.Logcats("PauseStop", "FPause")
        // Drops the pending poll; a fetch already running still completes, and its onPostExecute
        // posts nothing because the screen is no longer resumed.
        try {
            Timerhandler!!.removeCallbacks(updateTimer)
        } catch (e: Exception) {
            Timerhandler!!.removeCallbacks(updateTimer)
        }

    }

    /**
     * Stores the map and turns off the location layer, zoom buttons, compass and rotation while
     * keeping pinch zoom, then draws the current fields with the fixed zoom of 12.
     */
    override fun onMapReady(map: GoogleMap) {
        this.googleMap = map
        this.googleMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        googleMap!!.isMyLocationEnabled = false
        googleMap!!.uiSettings.isZoomControlsEnabled = false
        googleMap!!.uiSettings.isMyLocationButtonEnabled = false
        googleMap!!.uiSettings.isCompassEnabled = false
        googleMap!!.uiSettings.isRotateGesturesEnabled = false
        googleMap!!.uiSettings.isZoomGesturesEnabled = true

        setMapLocation(false)
    }

    /**
     * Adds one marker for the current flag and moves the camera. zoonflag true keeps the user's
     * present zoom, as after a refresh; false uses 12, as on first display. Because the marker is
     * added each time, the map must be cleared first, as onPostExecute does; any flag other than Y
     * or N adds nothing and leaves the camera where it was.
     */
    private fun setMapLocation(zoonflag: Boolean) {
        txt_fullmap_carname!!.setText(settings!!.getString(utils.CARNAME, ""))

        marker.apply {
            anchor(0.5f, 0.5f)
            if (flag.equals("Y", ignoreCase = true)) {
                // Parked: marker and camera both sit on the fetched position, and zooming out is
                // limited to level 8.
                position(LatLng(latitude, longitude)).title(intent.getStringExtra("title"))
                icon(BitmapDescriptorFactory.fromResource(R.drawable.newdashboard_parking1))
                googleMap!!.addMarker(this)
                if (zoonflag) {
                    cameraPosition = CameraPosition.Builder()
                            .target(LatLng(latitude, longitude))
                            .zoom(googleMap!!.cameraPosition.zoom)
                            .build()
                } else {
                    cameraPosition = CameraPosition.Builder()
                            .target(LatLng(latitude, longitude)).zoom(12f).build()
                }
                googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                googleMap!!.setMinZoomPreference(8.0f)
                txt_dashboard_value!!.setBackgroundColor(Color.parseColor("#1c84f4"))
                txt_dashboard_value!!.setText(resources.getString(R.string.str_PARKED_AT))
            } else if (flag.equals("N", ignoreCase = true)) {

                // Driving: the marker starts at the previous position and slides to the new one
                // over 3 s, while the camera stays centred on the starting point.
                position(LatLng(previousLatitude, previousLongitude)).title(intent.getStringExtra("title"))
                icon(BitmapDescriptorFactory.fromResource(R.drawable.newdashboard_driving1))

                val polyMarker = googleMap!!.addMarker(this)
                if (zoonflag) {
                    cameraPosition = CameraPosition.Builder()
                            .target(LatLng(previousLatitude, previousLongitude))
                            .zoom(googleMap!!.cameraPosition.zoom)
                            .build()
                } else {
                    cameraPosition = CameraPosition.Builder()
                            .target(LatLng(previousLatitude, previousLongitude)).zoom(12f).build()
                }
                val latLngInterpolator: LatLngInterpolator = LatLngInterpolator.Spherical()
                animateMarkerToGB(polyMarker, LatLng(latitude, longitude), latLngInterpolator)


                googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                txt_dashboard_value!!.setBackgroundColor(Color.parseColor("#6cd30e"))
                txt_dashboard_value!!.setText(resources.getString(R.string.str_DRIVING_NEAR))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Timerhandler != null) {
            Timerhandler!!.removeCallbacks(updateTimer)
        }
        // cancel(true) keeps onPostExecute from running, so a destroyed screen schedules no
        // further poll.
        if (async_getsharedetails != null && async_getsharedetails!!.status == AsyncTask.Status.RUNNING) {
            async_getsharedetails!!.cancel(true)
        }
        if (async_getlocation != null && async_getlocation!!.status == AsyncTask.Status.RUNNING) {
            async_getlocation!!.cancel(true)
        }
    }

    /**
     * function to load map. If map is not created it will create it for you
     */
    private fun initilizeMap() {

        // Until onMapReady stores the map, each call asks the fragment again; after that it does
        // nothing.
        if (googleMap == null) {

            mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
            mapFragment.getMapAsync(this)


        }
    }

    /**
     * Decodes an encoded polyline string into points. Each value is a run of characters: subtract
     * 63, keep the low 5 bits, shift them into result 5 bits at a time, and stop at a chunk below
     * 0x20. An odd result is negative and becomes the bitwise inverse of result shr 1. Values are
     * deltas added to running lat and lng, then divided by 1E5. Example: "A" gives 65 - 63 = 2, so
     * +1, that is 0.00001 degrees; "@" gives 1, odd, so -1. A string that ends inside a value
     * makes encoded[index++] throw.
     */
    private fun decodePoly(encoded: String): List<LatLng> {

        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            val p = LatLng(lat.toDouble() / 1E5,
                    lng.toDouble() / 1E5)
            poly.add(p)
        }

        return poly
    }

    /**
     * Moves marker from its current position to finalPosition over 3000 ms, with frames about 16
     * ms apart on a Handler bound to the calling thread's looper, so it must be called from the
     * main thread as setMapLocation does. Each frame divides elapsed time by the duration to get t
     * and eases it; at 1500 ms t is 0.5 and the eased value is also 0.5, which puts the marker
     * halfway. Frames stop once t reaches 1.
     */
    internal fun animateMarkerToGB(marker: Marker, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        val startPosition = marker.position
        val handler = Handler()
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()
        val durationInMs = 3000.0f

        handler.post(object : Runnable {
            internal var elapsed: Long = 0
            internal var t: Float = 0.toFloat()
            internal var v: Float = 0.toFloat()

            override fun run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start
                t = elapsed / durationInMs
                v = interpolator.getInterpolation(t)

                marker.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)

                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16)
                }
            }
        })
    }

    /**
     * One location fetch: onPreExecute and onPostExecute run on the main thread and doInBackground
     * runs off it, with results passed between them through the activity fields and the task's
     * address, time and Speed.
     */
    inner class GetLocationTask : AsyncTask<String, Void, Boolean>() {
        internal var address: String? = null
        internal var time = ""
        internal var Speed = ""

        override fun onPreExecute() {
            imgvw_refresh_fullmap.startAnimation(rotate)

            // Removing the pending poll keeps a manual refresh and a timed one from firing close
            // together.
            if (Timerhandler != null) {
                Timerhandler!!.removeCallbacks(updateTimer)
            }
            // The stored map values are emptied for the length of the fetch and written back only
            // on success, so a failed fetch leaves them empty.
            val editor = settings!!.edit()
            editor.putString(utils.MAP_LATITUTE, "")
            editor.putString(utils.MAP_LONGITUTE, "")
            editor.putString(utils.MAP_ADDRESS, "")
            editor.putString(utils.MAP_TIME, "")
            editor.putString(utils.MAP_FLAG, "")
            editor.commit()

            // Saved before the fetch overwrites latitude and longitude, giving the driving
            // animation its start point.
            previousLatitude = latitude
            previousLongitude = longitude

        }

        /**
         * Returns true only when the response parses, success is "Y" and Details is present; a
         * missing response, another status, or a non-numeric Latitude or Longitude, caught by the
         * handler, gives false.
         */
        override fun doInBackground(vararg params: String): Boolean? {
            try {
                var keys: ArrayList<String>
                var values: ArrayList<String>
                run {
                    keys = ArrayList()
                    values = ArrayList()
                    keys.add("DriverId")
                    values.add("" + settings!!.getString(utils.DRIVERID, ""))

                    keys.add("AmberAuthToken")
                    values.add("" + authotoken)

                    keys.add("Vin")
                    values.add("" + vinnumber)

                    keys.add("UserToken")
                    values.add("" + UserToken)

                    keys.add("Full")
                    values.add("Y")

                    val m_Helper = PostDataHelper(keys, values, applicationContext)
                    // The endpoint is stripped of leading and trailing spaces and control
                    // characters before posting.
                    val responseStr = m_Helper.postDataNew(utils.LOCATION.trim { it <= ' ' })
                    utils.Logcats("response", responseStr)
                    if (responseStr != null) {
                        val json = JSONObject(responseStr)
                        val status = utils.hasStringForKey(json, "success")
                        if (status.equals("Y", ignoreCase = true)) {
                            val field = utils.hasJsonForKey(json, "Details")
                            if (field != null) {
                                latitude = utils.hasStringForKey(field, "Latitude").toDouble()
                                longitude = utils.hasStringForKey(field, "Longitude").toDouble()
                                // flag is written here off the main thread; onPostExecute reads it
                                // only after the task finishes.
                                flag = utils.hasStringForKey(field, "ParkingFlag")
                                Speed = utils.hasStringForKey(field, "Speed")
                                address = utils.hasStringForKey(field, "Address")
                                time = utils.dashtime(utils.hasStringForKey(json, "ServerCurrentTime"), utils.hasStringForKey(field, "DateTime"))
                                return true
                            }
                        }
                    }
                }
            } catch (ep: Exception) {
                ep.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(response: Boolean?) {
            imgvw_refresh_fullmap.clearAnimation()
            prgsbar_share.setVisibility(View.GONE)

            // response is never null here because doInBackground returns only true or false.
            if (response!!) {
                // A null or empty address falls back to one looked up from the coordinates.
                if (address != null && (address?.length ?: 0) > 0) {
                    txt_dashboard_address!!.setText(address)
                } else {
                    txt_dashboard_address!!.setText(utils.getMyLocationAddress(applicationContext, latitude, longitude, settings!!))
                }

                // Before the map has come, onMapReady draws the fetched position.
                if (googleMap != null) {
                    // clear() removes the previous marker before setMapLocation adds the new one,
                    // and passing true keeps the current zoom.
                    googleMap!!.clear()
                    setMapLocation(true)
                }
                // Driving shows live speed with the unit from preferences plus the time; parked
                // shows the time after the for label and hides the speed.
                if (flag == "N") {
                    txt_dashboard_speed!!.setText(getString(R.string.str_Live_Speed) + " :" + Speed + utils.getSpeedUnit(settings!!))
                    txt_dashboard_speed!!.setVisibility(View.VISIBLE)
                    txt_dashboard_header_time!!.setVisibility(View.VISIBLE)
                    txt_dashboard_header_time!!.setText(time)
                } else if (flag == "Y") {
                    txt_dashboard_header_time!!.setVisibility(View.VISIBLE)
                    txt_dashboard_header_time!!.setText(getString(R.string.str_for) + " " + time)
                    txt_dashboard_speed!!.setVisibility(View.GONE)

                }
                // Success writes back the values that onPreExecute emptied.
                val editor = settings!!.edit()
                editor.putString(utils.MAP_LATITUTE, latitude.toString())
                editor.putString(utils.MAP_LONGITUTE, longitude.toString())
                editor.putString(utils.MAP_ADDRESS, address)
                editor.putString(utils.MAP_TIME, time)
                editor.putString(utils.MAP_FLAG, flag)
                editor.commit()
            }
            // After a fetch, failed or not, this is the only place the next poll is scheduled; a
            // paused or destroyed screen gets none, and onResume posts it again.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                Timerhandler!!.postDelayed(updateTimer, 10000)
            }

        }
    }

    //Gettting share details from service
    inner class Getsharedetails : AsyncTask<String, Void, Boolean>() {

        /**
         * Hides the location panel and expiry row and makes the share header invisible, which
         * keeps its space, while the lookup runs.
         */
        override fun onPreExecute() {
            rlyt_loationvalue_fullmap.setVisibility(View.GONE)
            llyt_fullmap_exptime.setVisibility(View.GONE)
            txt_header_share.setVisibility(View.INVISIBLE)
            prgsbar_share.setVisibility(View.VISIBLE)
        }

        /**
         * Returns true whenever the response parses as JSON, whatever SharingFlag says; the expiry
         * and link are read only when the flag is not "N".
         */
        override fun doInBackground(vararg params: String): Boolean? {
            try {
                var keys: ArrayList<String>
                var values: ArrayList<String>
                run {
                    keys = ArrayList()
                    values = ArrayList()
                    keys.add("DriverId")
                    values.add("" + settings!!.getString(utils.DRIVERID, ""))

                    keys.add("AmberAuthToken")
                    values.add("" + authotoken)

                    keys.add("Vin")
                    values.add("" + vinnumber)

                    val m_Helper = PostDataHelper(keys, values, applicationContext)
                    val responseStr = m_Helper.postDataNew(utils.GET_SHARE_DETAILS.trim { it <= ' ' })
                    utils.Logcats("response", responseStr)
                    if (responseStr != null) {
                        val json = JSONObject(responseStr)
                        shareFlag = utils.hasStringForKey(json, "SharingFlag")
                        if (shareFlag !="N") {
                            exptime = utils.shareTimeCalculation(utils.hasStringForKey(json, "ExpiryDate"), utils.hasStringForKey(json, "ServerCurrentTime"))
                            url = utils.hasStringForKey(json, "Url")
                        }
                        return true

                    }
                }
            } catch (ep: Exception) {
                ep.printStackTrace()
            }

            return false
        }


        /**
         * On false the location panel and share header stay hidden and only the progress bar goes
         * away.
         */
        override fun onPostExecute(response: Boolean?) {
            prgsbar_share.setVisibility(View.GONE)
            if (response!!) {
                utils.Logcats("tag", " responose fof sharing api:" + response)
                // With APPEARING disabled, views made visible in the bottom layout show up without
                // the fade, while other layout changes keep their default animations.
                val layoutTransition = LayoutTransition()
                layoutTransition.disableTransitionType(LayoutTransition.APPEARING)
                rlyt_fullmap_btm.setLayoutTransition(layoutTransition)
                utils.Logcats("tag", " responose fof sharing animation done:")

                utils.Logcats("tag", " responose fof sharing layout showinging")
                rlyt_loationvalue_fullmap.setVisibility(View.VISIBLE)
                txt_header_share.setVisibility(View.VISIBLE)
                /*If shareFlag not formed or sharing ==N share option is visible otherwise
                 share time left option visible*/
                if (shareFlag == "" || shareFlag.equals("N", ignoreCase = true)) {
                    // Storing "N" or "Y" here is what makes later onResume calls skip the lookup.
                    val editor = settings!!.edit()
                    editor.putString(utils.SHAREDFLAG, "N")
                    editor.commit()
                    txt_header_share.setText(resources.getString(R.string.share))
                } else {
                    val editor = settings!!.edit()
                    editor.putString(utils.SHAREDFLAG, "Y")
                    editor.commit()
                    txt_fullmap_exptime.setText(resources.getString(R.string.str_Location_Sharing_expires_in) + " " + exptime)
                    txt_header_share.setText(resources.getString(R.string.shared))
                    llyt_fullmap_exptime.setVisibility(View.VISIBLE)

                    llyt_fullmap_exptime.setOnClickListener {
                    }
                }

            }
        }
    }

    /**
     * Removes the pending poll before the activity stops; onResume posts it again on return.
     */
    override fun onStop() {
        utils.Logcats("PauseStop", "FStop")
        try {
            Timerhandler!!.removeCallbacks(updateTimer)
        } catch (e: Exception) {
            Timerhandler!!.removeCallbacks(updateTimer)
        }

        super.onStop()
    }

    companion object {
        /**
         * Gives the same points as decodePoly by another route: b is the character minus 64,
         * result starts at 1, each chunk adds b shl shift, and the loop continues while b is at
         * least 0x1f. The starting 1 plus the 31 left over in each continuation chunk add up to
         * exactly the power of 32 that the last chunk's minus 1 takes away. Example: "A" gives b =
         * 1, result = 2, so lat += 1, the same 0.00001 degrees; multiplying by 1e-5 matches
         * dividing by 1E5.
         */
        fun decode(encodedPath: String): List<LatLng> {
            val len = encodedPath.length

            val path = ArrayList<LatLng>()
            var index = 0
            var lat = 0
            var lng = 0

            while (index < len) {
                var result = 1
                var shift = 0
                var b: Int
                do {
                    b = encodedPath[index++].toInt() - 63 - 1
                    result += b shl shift
                    shift += 5
                } while (b >= 0x1f)
                lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                result = 1
                shift = 0
                do {
                    b = encodedPath[index++].toInt() - 63 - 1
                    result += b shl shift
                    shift += 5
                } while (b >= 0x1f)
                lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                path.add(LatLng(lat * 1e-5, lng * 1e-5))
            }

            return path
        }
    }

}
