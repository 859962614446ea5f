/*
 * Shows one recorded trip on a map screen. Once the map is ready, an AsyncTask posts the driver
 * id, user token, trip id and language to a trip-detail endpoint and parses the single Trips
 * object into tripslist. onPostExecute then fills the summary panel, decodes the encoded route
 * into points, draws the line, start and end markers and alert markers, and fits the camera.
 * Shared state sits in the companion object: settings is set in onCreate, map in onMapReady and
 * options in onPostExecute, so those calls must happen in that order. Share takes a map snapshot,
 * layers frame1's drawing cache over it, writes a PNG and offers it through a send chooser.
 * Leaving by cancel or back returns the trip type and list position as the result.
 */
package com.torvenex.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.provider.MediaStore
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Properties

import org.json.JSONException
import org.json.JSONObject

/**
 * Activity holding the map, the summary panel and the share flow. It is its own
 * OnMapReadyCallback, so loading starts only after getMapAsync delivers the map.
 */
class Activity_TripsDetail : FragmentActivity(), OnMapReadyCallback {
    private lateinit var mProgressHUD: ProgressHUD
    internal lateinit var frame1: FrameLayout
    internal lateinit var btn_navigate: ImageView
    internal lateinit var btn_satellite_txt: TextView
    internal lateinit var btn_road_txt: TextView
    internal lateinit var btn_satellite: ImageView
    internal lateinit var btn_road: ImageView
    internal lateinit var llt_satellite: LinearLayout
    internal lateinit var llt_play: LinearLayout
    internal lateinit var llt_map: LinearLayout
    /**
     * Pattern used when the Today or Yesterday labels are turned back into calendar dates for the
     * date views, so they match calculateday's formatted dates.
     */
    internal var formatter = SimpleDateFormat("MMM dd yyyy")
    internal var lineOptions: PolylineOptions? = null
    internal lateinit var params: LinearLayout.LayoutParams
    internal var myBitmap: Bitmap? = null
    private var UserToken: String? = ""
    /**
     * Display strings for the four alert counts. Each stays empty unless the Warning JSON holds a
     * non-zero count, and that emptiness decides whether the alert rows are shown.
     */
    internal var overspeed: String = ""
    internal var hardbreak: String = ""
    internal var sudden: String = ""
    internal var harshcorner: String = ""
    private var AccessToken: String? = ""
    private var VinNumber: String? = ""
    internal lateinit var polyline: String
    internal lateinit var llt_tripsdetail: LinearLayout
    internal lateinit var rlt_trips: RelativeLayout
    private var TripID: String? = null
    internal var updateCameraPositionOnce = false
    internal lateinit var txt_tripsdetails_cancel: TextView
    internal lateinit var txt_tripsdetails_share: TextView
    internal lateinit var txt_tripsdetails_avgspeed: TextView
    internal lateinit var txt_tripsdetails_distance: TextView
    internal lateinit var txt_tripsdetails_fuel: TextView
    internal lateinit var txt_tripsdetails_milege: TextView
    internal lateinit var txt_tripsdetails_time: TextView
    internal lateinit var txt_tripsdetails_idle: TextView
    internal lateinit var txt_tripsdetail_calender: TextView
    internal lateinit var txt_tripsdetail_startdate: TextView
    internal lateinit var txt_tripsdetail_enddate: TextView
    internal lateinit var txt_tripsdetail_endtime: TextView
    internal lateinit var txt_tripsdetail_starttime: TextView
    internal lateinit var txt_tripsdetail_starttitle: TextView
    internal lateinit var txt_tripsdetail_endtitle: TextView
    internal lateinit var txt_trips_speedings: TextView
    internal lateinit  var txt_trips_hardbrakes: TextView
    internal lateinit var txt_trips_suddenaccel: TextView
    internal lateinit var txt_trips_harshcorner: TextView
    private var ServerTz: String? = null
    /**
     * Decoded route, null until onPostExecute builds it. The play button ignores clicks while it
     * is null.
     */
    internal var points: ArrayList<LatLng>? = null
    /**
     * False while the detail panel is shown; each rlt_trips click flips it together with the
     * panel's visibility.
     */
    internal var flag_trips: Boolean = false
    private var async_addtrips: AsyncTask<String, Void, Boolean>? = null
    internal lateinit var llt_bottom: LinearLayout
    internal lateinit var vw_divone_tripdet: View
    internal lateinit var llt_alerts: LinearLayout
    internal lateinit var llt_alerts2: LinearLayout
    internal lateinit var llt_overspeed_tripdet: LinearLayout
    internal lateinit var llt_hardbrake_tripdet: LinearLayout
    internal lateinit var llt_sudden_tripdet: LinearLayout
    internal lateinit var llt_harshcorner_tripdet: LinearLayout
    internal lateinit var llt_fuel: View
    internal lateinit var llt_milege: View
    internal lateinit var llt_idle: View
    internal lateinit var fm: SupportMapFragment
    internal lateinit var txt_tripsdetail_extsstarttitle: TextView
    internal lateinit var txt_tripsdetail_extsendtitle: TextView
    internal lateinit var trip_detail_drivername: TextView
    internal lateinit var tv_header_driver_name: TextView
    internal lateinit var trackingMarker: Marker
    /**
     * Holds the one parsed trip as key to string pairs. doInBackground clears and fills it, and
     * onPostExecute reads only index 0.
     */
    private val tripslist = ArrayList<HashMap<String, String>>()
    /**
     * Receives the map snapshot requested by the share click and turns it into the image file that
     * is passed to saveBitmap.
     */
    internal val callback: GoogleMap.SnapshotReadyCallback = object : GoogleMap.SnapshotReadyCallback {
        internal lateinit var bitmap: Bitmap
        override fun onSnapshotReady(snapshot: Bitmap?) {
            // The snapshot can be null when the map cannot render; the !! then throws into the
            // catch below and nothing is shared.
            bitmap = snapshot!!
            try {
                val layout = frame1
                // Without WRITE_EXTERNAL_STORAGE this only requests the permission and saves
                // nothing, so the user has to press share again after granting it.
                if (ContextCompat.checkSelfPermission(this@Activity_TripsDetail, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@Activity_TripsDetail, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
                } else {
                    utils.Logcats("tag", "save bitmap share 284")
                    // Enabling the drawing cache makes getDrawingCache return a bitmap of frame1's
                    // current contents.
                    layout.setDrawingCacheEnabled(true)
                    val layoutBitmap: Bitmap = layout.getDrawingCache()
                    // The result has the size of frame1's cache. The map snapshot is drawn first
                    // with an identity matrix, then the layout cache at the origin on top, so
                    // opaque parts of the layout cover the map and transparent parts let it show
                    // through.
                    val screenshot = Bitmap.createBitmap(layoutBitmap.getWidth(), layoutBitmap.getHeight(), layoutBitmap.getConfig())
                    val canvas: Canvas = Canvas(screenshot)
                    canvas.drawBitmap(snapshot, Matrix(), null)
                    canvas.drawBitmap(layoutBitmap, 0f, 0f, null)
                    utils.Logcats("tag", "save bitmap share 291")
                    // This copy goes to the external storage root. PNG is lossless, so the quality
                    // of 90 has no effect. saveBitmap then writes the same image again to
                    // Pictures/screenshot.png, and that second file is the one shared.
                    var mPath: String = Environment.getExternalStorageDirectory().toString() + "/" + "MapScreenShot" + ".png"
                    val foutStream: OutputStream
                    foutStream = FileOutputStream(mPath)
                    screenshot.compress(Bitmap.CompressFormat.PNG, 90, foutStream)
                    foutStream.close()
                    saveBitmap(screenshot)
                }
            } catch (e: Exception) {
                // Any failure here, such as a write error or the null snapshot above, is only
                // logged, so no chooser opens.
                e.printStackTrace()
                utils.Logcats("tag", "save bitmap share 298 error:" + e.toString())
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tripsdetail)
        // settings is shared through the companion object and must be set before the task reads it.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        // Each read falls back to an empty string when its key is missing. UserToken is passed to
        // the request later.
        AccessToken = settings!!.getString(utils.AMBERAUTHTOKEN, "")
        UserToken = settings!!.getString(utils.USERTOKEN, "")
        this.VinNumber = settings!!.getString(utils.VINNUMBER, "")
        // The HUD must exist before TripsDetail.onPreExecute, which runs later once onMapReady
        // fires.
        mProgressHUD = ProgressHUD(this)
        initparams()
    }

    /**
     * Binds the views, sets the trip-type badge from the TripType extra, starts the asynchronous
     * map load and wires cancel and share. It runs once from onCreate, after settings is assigned.
     */
    private fun initparams() {
        // Every id must exist in activity_tripsdetail; a missing view makes its cast fail and
        // onCreate throws.
        txt_tripsdetail_starttitle = findViewById<View>(R.id.txt_tripsdetail_starttitle) as TextView
        txt_tripsdetail_endtitle = findViewById<View>(R.id.txt_tripsdetail_endtitle) as TextView
        txt_tripsdetail_calender = findViewById<View>(R.id.txt_tripsdetail_calender) as TextView
        txt_tripsdetails_distance = findViewById<View>(R.id.txt_tripsdetails_distance) as TextView
        txt_tripsdetails_time = findViewById<View>(R.id.txt_tripsdetails_time) as TextView
        txt_tripsdetails_fuel = findViewById<View>(R.id.txt_tripsdetails_fuel) as TextView
        txt_tripsdetails_avgspeed = findViewById<View>(R.id.txt_tripsdetails_avgspeed) as TextView
        txt_tripsdetails_idle = findViewById<View>(R.id.txt_tripsdetails_idle) as TextView
        txt_tripsdetails_milege = findViewById<View>(R.id.txt_tripsdetails_milege) as TextView
        txt_tripsdetails_cancel = findViewById<View>(R.id.txt_tripsdetails_cancel) as TextView
        txt_tripsdetails_share = findViewById<View>(R.id.txt_tripsdetails_share) as TextView
        txt_trips_speedings = findViewById<View>(R.id.txt_trips_speedings) as TextView
        txt_trips_hardbrakes = findViewById<View>(R.id.txt_trips_hardbrakes) as TextView
        txt_trips_suddenaccel = findViewById<View>(R.id.txt_trips_suddenaccel) as TextView
        txt_trips_harshcorner = findViewById<View>(R.id.txt_trips_harshcorner) as TextView
        llt_tripsdetail = findViewById<View>(R.id.llt_tripsdetail) as LinearLayout
        txt_tripsdetail_startdate = findViewById<View>(R.id.txt_tripsdetail_startdate) as TextView
        txt_tripsdetail_enddate = findViewById<View>(R.id.txt_tripsdetail_enddate) as TextView
        txt_tripsdetail_endtime = findViewById<View>(R.id.txt_tripsdetail_endtime) as TextView
        txt_tripsdetail_starttime = findViewById<View>(R.id.txt_tripsdetail_starttime) as TextView
        llt_bottom = findViewById<View>(R.id.llt_bottom) as LinearLayout
        llt_alerts = findViewById<View>(R.id.llt_alerts) as LinearLayout
        llt_alerts2 = findViewById<View>(R.id.llt_alerts2) as LinearLayout

        llt_overspeed_tripdet = findViewById<View>(R.id.llt_overspeed_tripdet) as LinearLayout
        llt_hardbrake_tripdet = findViewById<View>(R.id.llt_hardbrake_tripdet) as LinearLayout
        llt_sudden_tripdet = findViewById<View>(R.id.llt_sudden_tripdet) as LinearLayout
        llt_harshcorner_tripdet = findViewById<View>(R.id.llt_harshcorner_tripdet) as LinearLayout
        llt_fuel = findViewById<View>(R.id.llt_fuel) as LinearLayout
        llt_milege = findViewById<View>(R.id.llt_milege) as LinearLayout
        llt_idle = findViewById<View>(R.id.llt_idle) as LinearLayout
        rlt_trips = findViewById<View>(R.id.rlt_trips) as RelativeLayout
        txt_tripsdetail_extsstarttitle = findViewById<View>(R.id.txt_tripsdetail_extsstarttitle) as TextView
        txt_tripsdetail_extsendtitle = findViewById<View>(R.id.txt_tripsdetail_extsendtitle) as TextView
        vw_divone_tripdet = findViewById<View>(R.id.vw_divone_tripdet)

        frame1 = findViewById<View>(R.id.frame1) as FrameLayout
        btn_navigate = findViewById<View>(R.id.btn_navigate) as ImageView
        btn_satellite = findViewById<View>(R.id.btn_satellite) as ImageView
        btn_road = findViewById<View>(R.id.btn_road) as ImageView
        btn_satellite_txt = findViewById<View>(R.id.btn_satellite_txt) as TextView
        btn_road_txt = findViewById<View>(R.id.btn_road_txt) as TextView
        llt_map = findViewById<View>(R.id.llt_map) as LinearLayout
        llt_satellite = findViewById<View>(R.id.llt_satellite) as LinearLayout
        llt_play = findViewById<View>(R.id.llt_play) as LinearLayout
        selct_device_type = findViewById<View>(R.id.selct_device_type) as TextView
        trip_detail_drivername = findViewById<View>(R.id.trip_detail_drivername) as TextView
        tv_header_driver_name=findViewById<View>(R.id.tv_header_driver_name) as TextView
        // The badge is hidden, but the branches below still set its text and colour, and the
        // cancel and back handlers read that text.
        selct_device_type.visibility = View.GONE
        val TripType = intent.getStringExtra("TripType")
        // String?.equals with ignoreCase accepts a null receiver. A missing TripType therefore
        // fails the first two tests and then throws at TripType!! in the third.
        if (TripType.equals("Personal", true)) {
            selct_device_type.text = TripType
            selct_device_type.setBackgroundColor(resources.getColor(R.color.device_type_pesonal))
        } else if (TripType.equals("Business", true)) {
            selct_device_type.text = TripType
            selct_device_type.setBackgroundColor(resources.getColor(R.color.device_type_business))
        } else if (TripType.equals("Unclassified", true) || TripType!!.length == 0) {
            selct_device_type.text = "Classify this Trip"
            selct_device_type.setBackgroundColor(resources.getColor(R.color.device_type_unclasified))
        } else {
            selct_device_type.text = TripType
            selct_device_type.setBackgroundColor(resources.getColor(R.color.device_type_other))
        }
        // getMapAsync calls onMapReady on the main thread once the map can be used; all drawing
        // waits for that.
        fm = getSupportFragmentManager().findFragmentById(R.id.map) as SupportMapFragment
        fm.getMapAsync(this)
        selct_device_type.setOnClickListener { }


        // Returns the badge text as TripType and the Position extra as an Int. Position must be
        // present and numeric, or !! or toInt throws before finish.
        txt_tripsdetails_cancel.setOnClickListener {
            var intent = Intent()
            if (selct_device_type.text.toString().equals("Classify this Trip", true)) {
                intent.putExtra("TripType", "Unclassified")
            } else {
                intent.putExtra("TripType", selct_device_type.text.toString())
            }
            intent.putExtra("Position", this@Activity_TripsDetail.intent.getStringExtra("Position")!!.toInt())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        txt_tripsdetails_share.setOnClickListener {
            utils.Logcats("tag", "save bitmapt on share clicked")
            // The bottom bar is hidden before the asynchronous snapshot; saveBitmap shows it again
            // only after the file is written.
            llt_bottom.setVisibility(View.INVISIBLE)
            map.snapshot(callback)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): String {
        val contextWrapper = ContextWrapper(this)
        val dir = contextWrapper.getDir("Pictures", Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.createNewFile()
            dir.mkdir()
        }
        val d = File.createTempFile("MapScreenShot", ".png", dir)
        val mPath = d.absolutePath
        utils.Logcats("tag", "save bitmap create file:" + mPath)
        return mPath
    }

    /**
     * Decodes the encoded polyline format. Each coordinate is a zigzag-signed delta split into
     * 5-bit chunks, each chunk stored as a character offset by 63, with 0x20 marking that another
     * chunk follows. Deltas are summed into lat and lng and divided by 1e5. An empty string
     * returns an empty list.
     */
    private fun decodePoly(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0
        while (index < len) {
            var b = 0
            var shift = 0
            var result = 0
            do {
                // The index check keeps reads inside the string.
                if (index != len) {
                    // Example: 'A' is 65, so b is 2, which is below 0x20, so this value ends after
                    // one chunk with result 2.
                    b = encoded[index].toInt() - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    index++
                }
            } while (b >= 0x20)
            // A set low bit means negative. Result 2 gives dlat 1, while '@' (64, result 1) gives
            // (0).inv(), which is -1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            shift = 0
            result = 0
            do {
                if (index != len) {
                    b = encoded[index].toInt() - 63
                    result = result or (b and 0x1f shl shift)
                    shift += 5
                    index++
                }
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng
            // Values are in units of 1e-5 degrees, so a running lat of 1 becomes 0.00001 degrees.
            val p1 = LatLng(
                    lat.toDouble() / 1.0E5, lng.toDouble() / 1.0E5)
            poly.add(p1)
        }
        return poly
    }


    /**
     * Writes the composed image as lossless PNG to Pictures/screenshot.png on external storage,
     * shows llt_bottom again and opens the share chooser for that path. On FileNotFoundException
     * or IOException it only logs, so the bar stays hidden and nothing is shared.
     */
    fun saveBitmap(bitmap: Bitmap) {
        val filepath: String = Environment.getExternalStorageDirectory().toString() + File.separator + "Pictures/" + "screenshot.png"
        utils.Logcats("tag", "save bitmap filepath:" + filepath)
        val file: File = File(filepath);
        try {
            val fileOutputStream: FileOutputStream = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
            fileOutputStream.flush()
            fileOutputStream.close()
            llt_bottom.setVisibility(View.VISIBLE)
            sendMail(filepath)
        } catch (e: FileNotFoundException) {
            utils.Logcats("tag", "save bitmap filepath error:" + e.toString())
        } catch (e: IOException) {
            utils.Logcats("tag", "save bitmap filepath error2:" + e.toString())
        }

    }

    /**
     * Builds an ACTION_SEND intent for a PNG with a fixed subject and text and an empty recipient
     * list, then shows it through a chooser.
     */
    fun sendMail(path: String) {
        utils.Logcats("tag", "save bitmap filepath in sendmail function:" + path);
        val Send = Intent(Intent.ACTION_SEND)
        Send.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        Send.putExtra(Intent.EXTRA_SUBJECT, "Amber")
        Send.putExtra(Intent.EXTRA_TEXT, "Check out this trip i took with Amber")
        Send.type = "image/png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val attachment = FileProvider.getUriForFile(
                    this, "com.torvenex.driver.provider", File(path))

            Send.putExtra(Intent.EXTRA_STREAM, attachment)
            Send.putExtra(MediaStore.EXTRA_OUTPUT, attachment)
        } else {
            Send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path))
        }
        startActivity(Intent.createChooser(Send, "Send mail..."))

    }

    /**
     * Stores the map in the companion before launching TripsDetail, because onPostExecute draws on
     * it. The panels stay invisible until data arrives, and the Id extra is required by the !!.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        llt_tripsdetail.setVisibility(View.INVISIBLE)
        llt_bottom.setVisibility(View.INVISIBLE)
        TripsDetail(applicationContext, "" + UserToken, intent.getStringExtra("Id")!!).execute("")
        // Play forwards the click only after points has been built.
        llt_play.setOnClickListener {
            if (points != null) {
                MapReadyClickListener(this).onClick(it)
            }
        }
        // Hybrid shows satellite imagery with road labels. The two toggles swap their highlight
        // icons and text colours.
        llt_satellite.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                btn_satellite.setImageDrawable(resources.getDrawable(R.drawable.satellite_process))
                btn_satellite_txt.setTextColor(resources.getColor(R.color.sartlite_color))
                btn_road.setImageDrawable(resources.getDrawable(R.drawable.detail_map_deselect))
                btn_road_txt.setTextColor(resources.getColor(R.color.sartlite_color_deselect))
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID)
            }
        })
        llt_map.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                btn_road.setImageDrawable(resources.getDrawable(R.drawable.map_process))
                btn_road_txt.setTextColor(resources.getColor(R.color.sartlite_color))
                btn_satellite.setImageDrawable(resources.getDrawable(R.drawable.detail_satellite_deselect))
                btn_satellite_txt.setTextColor(resources.getColor(R.color.sartlite_color_deselect))
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a task stored in async_addtrips that is still RUNNING is cancelled. cancel(true)
        // may interrupt its worker thread, and it keeps onPostExecute from being called.
        if (async_addtrips != null && async_addtrips!!.getStatus() == AsyncTask.Status.RUNNING) {
            async_addtrips!!.cancel(true)
        }
    }

    /**
     * Loads the trip off the main thread and renders it on return. The result is true only when
     * the response parsed and reported success.
     */
    inner class TripsDetail(applicationContext: Context, internal var userToken: String, internal var TripId: String) : AsyncTask<String, Void, Boolean>() {
        internal var context: Context? = null
        internal val activity get() = this@Activity_TripsDetail

        override fun onPreExecute() {
            // The HUD is not cancelable, so the screen stays blocked until onPostExecute dismisses
            // it.
            mProgressHUD.show(this@Activity_TripsDetail, getResources().getString(R.string.str_Loading_dot), true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                // tags and values are filled in step, so each tag sits at the same index as its
                // value.
                var tags = ArrayList<String>()
                var values = ArrayList<String>()
                tags.add("DriverId")
                values.add("" + settings!!.getString(utils.DRIVERID, ""))
                tags.add("UserToken")
                values.add(userToken)
                tags.add("TripId")
                values.add(TripId)
                tags.add("Language")
                values.add("" + settings!!.getString(utils.LANGUAGE, ""))
                var postDataHelper: PostDataHelper
                postDataHelper = PostDataHelper(tags, values, applicationContext)
                var response: String? = null

                // When the OLDERTHAN_6MONTHS flag is true, the TRIPS_DETAIL_OLD endpoint is used
                // instead. trim drops leading and trailing spaces and control characters.
                if (settings!!.getBoolean(utils.OLDERTHAN_6MONTHS, false)) {
                    response = postDataHelper.postDataNew(utils.TRIPS_DETAIL_OLD.trim { it <= ' ' })
                } else {
                    response = postDataHelper.postDataNew(utils.TRIPS_DETAIL.trim { it <= ' ' })
                }
                utils.Logcats("response", response)
                if (response != null) {
                    val json = JSONObject(response)
                    // Only a success value of Y, in any letter case, yields true. A null response,
                    // any other success value, or any exception such as malformed JSON returns
                    // false.
                    if (utils.hasStringForKey(json, "success").equals("Y", ignoreCase = true)) {

                        val obj_trips = utils.hasJsonForKey(json, "Trips")
                        // ServerTz is written here on the worker thread and read in onPostExecute;
                        // AsyncTask makes writes from doInBackground visible to onPostExecute.
                        ServerTz = utils.hasStringForKey(json, "ServerTz")
                        if (obj_trips != null) {
                            var tripsMap = HashMap<String, String>()
                            tripslist.clear()
                            tripsMap.put("Id", utils.hasStringForKey(obj_trips, "Id"))
                            tripsMap.put("TripStartPoint", utils.hasStringForKey(obj_trips, "TripStartPoint"))
                            tripsMap.put("TripEndPoint", utils.hasStringForKey(obj_trips, "TripEndPoint"))
                            tripsMap.put("StartTime", utils.hasStringForKey(obj_trips, "StartTime"))
                            tripsMap.put("EndTime", utils.hasStringForKey(obj_trips, "EndTime"))
                            tripsMap.put("Distance", utils.hasStringForKey(obj_trips, "Distance"))
                            tripsMap.put("Fuel", utils.hasStringForKey(obj_trips, "Fuel"))
                            tripsMap.put("TopSpeed", utils.hasStringForKey(obj_trips, "TopSpeed"))
                            tripsMap.put("Duration", utils.hasStringForKey(obj_trips, "Duration"))
                            tripsMap.put("Mileage", utils.hasStringForKey(obj_trips, "Mileage"))
                            tripsMap.put("Idle", utils.hasStringForKey(obj_trips, "Idle"))
                            tripsMap.put("FuelConume", utils.hasStringForKey(obj_trips, "FuelConume"))
                            tripsMap.put("LatLong", utils.hasStringForKey(obj_trips, "LatLong"))
                            tripsMap.put("Polyline", utils.hasStringForKey(obj_trips, "Polyline"))
                            tripsMap.put("ShowDetailsFlag", utils.hasStringForKey(obj_trips, "ShowDetailsFlag"))
                            tripsMap.put("Warning", utils.hasStringForKey(obj_trips, "Warning"))
                            tripsMap.put("TripExistStartPoint", utils.hasStringForKey(obj_trips, "TripExistStartPoint"))
                            tripsMap.put("TripExistEndPoint", utils.hasStringForKey(obj_trips, "TripExistEndPoint"))
                            // CurrencyCode is read from the top-level response, not from Trips.
                            tripsMap.put("CurrencyCode", utils.hasStringForKey(json, "CurrencyCode"))

                            // Only the leading date part is parsed, so both become local
                            // midnights. Note that parsedfromdate holds the end day and
                            // parsedtodate the start day.
                            val parsedfromdate = convertStringtoDate("" + tripsMap.get("EndTime"))
                            val parsedtodate = convertStringtoDate("" + tripsMap.get("StartTime"))

                            // Equal dates mean the trip started and ended on the same calendar
                            // day, so StartTimeDay is empty and only one date is shown. A missing
                            // or unparsable time yields null, which calculateday's !! turns into
                            // an exception, and the method returns false.
                            if (parsedtodate == parsedfromdate) {
                                tripsMap.put("EndTimeDay", calculateday(parsedfromdate))
                                tripsMap.put("StartTimeDay", "")
                            } else {
                                tripsMap.put("EndTimeDay", calculateday(parsedfromdate))
                                tripsMap.put("StartTimeDay", calculateday(parsedtodate))
                            }
                            tripslist.add(tripsMap)
                            tripsMap = HashMap<String, String>()

                        }
                        return true
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return false
        }

        /**
         * Runs on the main thread. The HUD closes first so it goes away on failure too. Any
         * exception while rendering is caught at the end and only logged, leaving the later steps
         * undone.
         */
        override fun onPostExecute(resp: Boolean?) {
            try {
                mProgressHUD.dialogcancel()
                if (resp!!) {
                    // A Fuel of exactly "0" hides the fuel and mileage rows; any other value,
                    // including empty, shows them.
                    if (tripslist.get(0).get("Fuel") != "0") {
                        llt_fuel.setVisibility(View.VISIBLE)
                        llt_milege.setVisibility(View.VISIBLE)
                        val prop = Properties()
                        try {
                            prop.load(StringReader("key=" + intent.getStringExtra("CurrencyCode")))
                            txt_tripsdetails_fuel.text = prop.getProperty("key") + " " + utils.getSepareteNumbers(intent.getStringExtra("Fuel"))
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else {
                        llt_fuel.setVisibility(View.GONE)
                        llt_milege.setVisibility(View.GONE)
                    }
                    llt_tripsdetail.visibility = View.VISIBLE
                    llt_bottom.visibility = View.VISIBLE
                    // The encoded route that decodePoly reads below.
                    polyline = tripslist.get(0).get("Polyline").toString()
                    if (tripslist.get(0).get("TripExistStartPoint")!!.trim { it <= ' ' }.length > 0) {
                        txt_tripsdetail_extsstarttitle.text = tripslist.get(0).get("TripExistStartPoint")!!.trim { it <= ' ' }
                        txt_tripsdetail_extsstarttitle.visibility = View.VISIBLE
                    } else {
                        txt_tripsdetail_extsstarttitle.visibility = View.GONE
                    }
                    if (("" + tripslist.get(0).get("TripExistEndPoint")).trim { it <= ' ' }.length > 0) {
                        txt_tripsdetail_extsendtitle.text = ("" + tripslist.get(0).get("TripExistEndPoint")).trim { it <= ' ' }
                        txt_tripsdetail_extsendtitle.visibility = View.VISIBLE
                    } else {
                        txt_tripsdetail_extsendtitle.visibility = View.GONE
                    }
                    txt_tripsdetail_starttitle.text = tripslist.get(0).get("TripStartPoint")
                    txt_tripsdetail_endtitle.text = tripslist.get(0).get("TripEndPoint")
                    txt_tripsdetail_endtime.text = utils.convertion_date(utils.getDate(ServerTz, tripslist.get(0).get("EndTime")))
                    txt_tripsdetail_starttime.text = utils.convertion_date(utils.getDate(ServerTz, tripslist.get(0).get("StartTime")))
                    txt_tripsdetails_distance.text = utils.getSepareteNumbers(tripslist.get(0).get("Distance")) + " " + utils.getDistanceUnit(settings!!, tripslist.get(0).get("Distance"))
                    txt_tripsdetails_time.text = intent.getStringExtra("Duration")
                    if (intent.getStringExtra("DriverName")!!.length > 0) {
                        trip_detail_drivername.text = intent.getStringExtra("DriverName")
                    } else {
                        trip_detail_drivername.text = ""
                    }
                    val prop = Properties()
                    try {
                        prop.load(StringReader("key=" + intent.getStringExtra("CurrencyCode")))
                        // Sets the fuel text from the trip's Fuel value, replacing the text built
                        // from the Fuel extra above.
                        txt_tripsdetails_fuel.text = prop.getProperty("key") + " " + tripslist.get(0).get("Fuel")
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    txt_tripsdetails_avgspeed.text = tripslist.get(0).get("TopSpeed") + " " + utils.getSpeedUnit(settings!!)
                    // Any device category other than FAMILY, with CAR as the default when unset,
                    // shows the idle, fuel and mileage dividers and the idle row, with Idle
                    // formatted by calculateDuration.
                    if (settings!!.getString(utils.DEVICECATEGORY, "CAR") != "FAMILY") {
                        findViewById<View>(R.id.view_idle).visibility = ViewGroup.VISIBLE
                        findViewById<View>(R.id.view_fuel).visibility = ViewGroup.VISIBLE
                        findViewById<View>(R.id.view_mileage).visibility = ViewGroup.VISIBLE
                        llt_idle.visibility = ViewGroup.VISIBLE
                        txt_tripsdetails_idle.text = calculateDuration(tripslist.get(0).get("Idle"))
                    } else {
                        findViewById<View>(R.id.view_idle).visibility = ViewGroup.GONE
                        findViewById<View>(R.id.view_fuel).visibility = ViewGroup.GONE
                        findViewById<View>(R.id.view_mileage).visibility = ViewGroup.GONE
                        llt_idle.visibility = ViewGroup.GONE
                    }
                    txt_tripsdetails_milege.text = tripslist.get(0).get("Mileage") + " " + utils.getMileageUnit(settings!!)

                    val strt_date = tripslist.get(0).get("StartTimeDay")
                    var end_date = tripslist.get(0).get("EndTimeDay")

                    // A non-empty StartTimeDay means the trip crossed midnight. The end-date view
                    // shows the end day, then end_date switches to the start day for the
                    // start-date view. Example: start Yesterday and end Today give today's date as
                    // the end and yesterday's as the start, both as MMM dd yyyy.
                    if (!strt_date.equals("", ignoreCase = true)) {
                        txt_tripsdetail_enddate.visibility = View.VISIBLE
                        val c = Calendar.getInstance()
                        // Today and Yesterday are turned back into dates from the device clock;
                        // any other label is already a formatted date.
                        if (end_date.equals("Today", ignoreCase = true)) {
                            txt_tripsdetail_enddate.setText(formatter.format(Date(c.getTimeInMillis())))
                        } else if (end_date.equals("Yesterday", ignoreCase = true)) {
                            c.add(Calendar.DAY_OF_MONTH, -1)
                            txt_tripsdetail_enddate.setText(formatter.format(Date(c.getTimeInMillis())))
                        } else {
                            txt_tripsdetail_enddate.setText(end_date)
                        }
                        end_date = strt_date
                    }

                    // a trip within one day shows its end day as the start date
                    txt_tripsdetail_startdate.visibility = View.VISIBLE
                    val c = Calendar.getInstance()
                    if (end_date.equals("Today", ignoreCase = true)) {
                        txt_tripsdetail_startdate.setText(formatter.format(Date(c.getTimeInMillis())))
                    } else if (end_date.equals("Yesterday", ignoreCase = true)) {
                        c.add(Calendar.DAY_OF_MONTH, -1)
                        txt_tripsdetail_startdate.setText(formatter.format(Date(c.getTimeInMillis())))
                    } else {
                        txt_tripsdetail_startdate.setText(end_date)
                    }

                    // options is one shared builder. Each marker below sets its position and icon
                    // on it before addMarker.
                    options = MarkerOptions()
                    val routes = ArrayList<HashMap<String, String>>()

                    // The decoded points go through string maps and are parsed back. Double's
                    // string form round-trips, so points holds the same coordinates in the same
                    // order.
                    val poly: List<LatLng>? = decodePoly(polyline)
                    for (i in 0..poly!!.size - 1) {
                        val maps = HashMap<String, String>()
                        maps.put("lat", "" + poly.get(i).latitude)
                        maps.put("lng", "" + poly.get(i).longitude)
                        routes.add(maps)
                    }
                    points = ArrayList<LatLng>()
                    lineOptions = PolylineOptions()
                    for (i in 0..routes.size - 1) {
                        val point = routes[i]
                        val lat = java.lang.Double.parseDouble(point["lat"].toString())
                        val lng = java.lang.Double.parseDouble(point["lng"].toString())
                        val position = LatLng(lat, lng)
                        points!!.add(position)
                        // FAMILY devices get a markerc marker at every route point.
                        if (settings!!.getString(utils.DEVICECATEGORY, "CAR") == "FAMILY") {
                            if (i != 0 || i < routes.size) {
                                options.position(points!!.get(i))
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.markerc))
                                map.addMarker(options)
                            }
                        }
                        // position1 ends up as the last route point, where the tracking marker is
                        // placed below.
                        position1 = LatLng(lat, lng)
                    }
                    try {
                        val warning = tripslist.get(0).get("Warning")
                        var jsonObj = JSONObject(warning)
                        // A count that is neither empty nor 0 fills its text and shows its cell.
                        // Otherwise the cell is hidden and its string field stays empty.
                        if (!utils.hasStringForKey(jsonObj, "HardBrakes").equals("") && !utils.hasStringForKey(jsonObj, "HardBrakes").equals("0")) {
                            hardbreak = " " + utils.hasStringForKey(jsonObj, "HardBrakes") + " " + resources.getString(R.string.str_Hard_Brake)
                            txt_trips_hardbrakes.text = hardbreak
                            llt_hardbrake_tripdet.visibility = View.VISIBLE
                        } else {
                            llt_hardbrake_tripdet.visibility = View.GONE
                        }
                        if (!utils.hasStringForKey(jsonObj, "SuddenAccels").equals("") && !utils.hasStringForKey(jsonObj, "SuddenAccels").equals("0")) {
                            sudden = " " + utils.hasStringForKey(jsonObj, "SuddenAccels") + " " + resources.getString(R.string.str_Sudden_Accel)
                            txt_trips_suddenaccel.text = sudden
                            llt_sudden_tripdet.visibility = View.VISIBLE
                        } else {
                            llt_sudden_tripdet.visibility = View.GONE
                        }
                        if (!utils.hasStringForKey(jsonObj, "Speeding").equals("") && !utils.hasStringForKey(jsonObj, "Speeding").equals("0")) {
                            overspeed = " " + utils.hasStringForKey(jsonObj, "Speeding") + " " + resources.getString(R.string.str_overSpeed)
                            txt_trips_speedings.text = overspeed
                            llt_overspeed_tripdet.visibility = View.VISIBLE
                        } else {
                            llt_overspeed_tripdet.visibility = View.GONE
                        }
                        if (!utils.hasStringForKey(jsonObj, "HarshCorner").equals("") && !utils.hasStringForKey(jsonObj, "HarshCorner").equals("0")) {
                            harshcorner = " " + utils.hasStringForKey(jsonObj, "HarshCorner") + " " + resources.getString(R.string.str_Harsh_Corner)
                            txt_trips_harshcorner.text =  harshcorner
                            llt_harshcorner_tripdet.visibility = View.VISIBLE
                        } else {
                            llt_harshcorner_tripdet.visibility = View.GONE
                        }

                        utils.Logcats("tag", "hardbreak:" + hardbreak + "\n" + overspeed)

                        // A row is hidden only when both of its counts are empty, and shown when
                        // either is set.
                        if (hardbreak == "" && overspeed == "") {
                            llt_alerts.visibility = View.GONE
                        }

                        utils.Logcats("tag", "sudden:" + sudden + "\n" + harshcorner)
                        if (sudden == "" && harshcorner == "") {
                            llt_alerts2.visibility = View.GONE
                        }

                        if (overspeed != "" || hardbreak != "") {
                            // Width 0 with weight 1 makes the two cells split the row equally;
                            // both cells share one params object.
                            params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            utils.Logcats("tag", "hardbreak visible:" + sudden + "\n" + harshcorner)
                            llt_alerts.visibility = View.VISIBLE
                            llt_overspeed_tripdet.layoutParams = params
                            llt_hardbrake_tripdet.layoutParams = params
                            if (overspeed != "" && hardbreak != "") {
                            }
                        }

                        if (sudden != "" || harshcorner != "") {
                            params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                            utils.Logcats("tag", "sudden 2nd linear visible:" + sudden + "\n" + harshcorner)
                            llt_alerts2.visibility = View.VISIBLE
                            llt_sudden_tripdet.layoutParams = params
                            llt_harshcorner_tripdet.layoutParams = params
                            if (sudden != "" && harshcorner != "") {
                            }
                        }

                        // alert markers
                        var alertpoints = utils.hasArrayForKey(jsonObj, "AlertPoints")

                        // Each alert point becomes a marker with an icon chosen by Type.
                        // HardBrakes, Speeding and SuddenAccels have their own icons, and any
                        // other type uses tripsdetail_alert1. A Latitude or Longitude that does
                        // not parse throws NumberFormatException, which is not a JSONException, so
                        // it reaches the outer catch and the rest of the drawing is skipped.
                        for (i in 0..alertpoints.length() - 1) {

                            val lat: Double = (utils.hasStringForKey(alertpoints.getJSONObject(i), "Latitude")).toDouble()
                            val lng: Double = (utils.hasStringForKey(alertpoints.getJSONObject(i), "Longitude")).toDouble()
                            val last_point: LatLng = LatLng(lat, lng)
                            options.position(last_point)
                            if (utils.hasStringForKey(alertpoints.getJSONObject(i), "Type").equals("HardBrakes")) {
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_alert4))
                            } else if (utils.hasStringForKey(alertpoints.getJSONObject(i), "Type").equals("Speeding")) {
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_alert3))
                            } else if (utils.hasStringForKey(alertpoints.getJSONObject(i), "Type").equals("SuddenAccels")) {
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_alert2))
                            } else {
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_alert1))
                            }
                            map.addMarker(options)
                        }

                    } catch (e: JSONException) {
                        // A JSONException here, such as a Warning that is not valid JSON, stops
                        // only the alert part; drawing continues below.
                        e.printStackTrace()
                    }

                    // Start marker A goes at the first point and end marker B at the last. An
                    // empty route makes get(0) throw into the outer catch, so no line is drawn and
                    // the camera does not move.
                    options.position(points!!.get(0))
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_marker_a))
                    map.addMarker(options)
                    options.position(points!!.get(points!!.size - 1))
                    options.icon(BitmapDescriptorFactory.fromResource(R.drawable.tripsdetail_marker_b))
                    map.addMarker(options)

                    lineOptions!!.addAll(points!!)
                    lineOptions!!.width(8f)
                    // ARGB colour whose 0x80 alpha makes the 8 px line roughly half transparent.
                    lineOptions!!.color(Color.parseColor("#80003366"))
                    map.addPolyline(lineOptions)

                    val builder = LatLngBounds.Builder();
                    // The bounds cover every route point, so the whole line fits in view.
                    for (latLang in points!!) {
                        builder.include(latLang);
                    }
                    val bounds: LatLngBounds = builder.build();
                    // applyDimension converts dp to pixels with the screen density.
                    val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f, resources.displayMetrics).toInt()
                    val paddingbottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
                    // This overload takes width, height and padding, so the box is 200dp wide and
                    // 100dp tall with 20 px of padding. At density 3 that is 600 by 300 px.
                    // Because the size is given, it can be used before the map view is laid out.
                    val cu = CameraUpdateFactory.newLatLngBounds(bounds, padding, paddingbottom, 20);
                    map.moveCamera(cu);

                    // The panel slides up from 1000 px below, starting after 2000 ms and lasting
                    // 600 ms. The bottom bar starts at 2600 ms, just as the panel arrives, and
                    // fillAfter keeps both at their final place.
                    var animate = TranslateAnimation(
                            0f,                 // fromXDelta
                            0f,                 // toXDelta
                            1000f,  // fromYDelta
                            0f);
                    animate.fillAfter = true;
                    animate.interpolator = DecelerateInterpolator();
                    animate.startOffset = 2000;
                    animate.duration = (600).toLong();
                    llt_tripsdetail.startAnimation(animate);

                    var animate1 = TranslateAnimation(
                            0f,                 // fromXDelta
                            0f,                 // toXDelta
                            300f,  // fromYDelta
                            0f);
                    animate1.fillAfter = true;
                    animate1.interpolator = DecelerateInterpolator();
                    animate1.startOffset = 2600;
                    animate1.duration = (400).toLong();
                    llt_bottom.startAnimation(animate1);


                    // Tapping rlt_trips toggles the detail panel. The empty listener on the panel
                    // makes it clickable, so it consumes its own taps.
                    rlt_trips.setOnClickListener {
                        if (!flag_trips) {
                            llt_tripsdetail.visibility = View.GONE
                            flag_trips = true
                        } else {
                            llt_tripsdetail.visibility = View.VISIBLE
                            flag_trips = false
                        }
                    }
                    llt_tripsdetail.setOnClickListener { }
                    // The tracking marker is flat and centred on position1, with the foot icon for
                    // FAMILY devices. position1!! throws if no route point was read.
                    if (settings!!.getString(utils.DEVICECATEGORY, "CAR") != "FAMILY") {
                        trackingMarker = map.addMarker(MarkerOptions().flat(true).anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.help_play1)).position(position1!!).title("title").snippet("snippet"))
                    } else {
                        trackingMarker = map.addMarker(MarkerOptions().flat(true).anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.foot)).position(position1!!).title("title").snippet("snippet"))
                    }


                    trackingMarker.remove()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Parses only the leading yyyy-MM-dd part in the device's default time zone, so any trailing
     * time text is ignored and the result is local midnight. A value that does not start with such
     * a date is logged and gives null.
     */
    fun convertStringtoDate(time: String?): Date? {
        var date: Date? = null
        val ft = SimpleDateFormat("yyyy-MM-dd")
        try {
            date = ft.parse(time)

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return date
    }

    /**
     * Whole days between now and time, truncated: 0 gives Today, 1 gives Yesterday, anything else
     * the date as MMM dd yyyy. Example: yesterday's midnight at 15:00 today is 39 hours, which
     * divides to 1, giving Yesterday. A time less than a day ahead also truncates to 0 and gives
     * Today, and null throws at the !!.
     */
    fun calculateday(time: Date?): String {
        val formatter = SimpleDateFormat("MMM dd yyyy")
        val curr_time = Date().getTime()
        var diff: Long = (curr_time - time!!.getTime()) / (1000 * 60 * 60 * 24);
        if (diff == 0L) {
            return "Today"
        } else if (diff == 1L) {
            return "Yesterday"
        } else {
            return formatter.format(time)
        }
    }

    /**
     * Turns a decimal count of hours into text: hrs is the whole part and mins the leftover
     * fraction of an hour in whole minutes. Example: 1.5 gives hrs 1 and mins 30 and takes the Hr
     * branch; 26.25 gives days 1, hours_alone 2, mins 15; 0.75 gives 45 Mins. Exactly 24 stays in
     * the Hrs branch, since days begin only above 24. Null or empty returns empty, and non-numeric
     * text throws NumberFormatException.
     */
    fun calculateDuration(duration: String?): String {
        if (duration != null && duration.length > 0) {
            val hrsf = duration.toFloat()
            val hrs = hrsf.toInt()
            val mins = ((hrsf * 3600 - hrs * 3600) / 60).toInt()

            var hrsmins = ""
            if (hrs > 0) {
                if (hrs > 24) {
                    val days = hrs / 24
                    val hours_alone = hrs % 24
                    if (days == 1) {
                        hrsmins = days.toString() + " Day " + utils.mins_roundoff(hours_alone) + " Hrs " + utils.mins_roundoff(mins) + " Mins"
                    } else {
                        hrsmins = days.toString() + " Day " + utils.mins_roundoff(hours_alone) + " Hrs " + utils.mins_roundoff(mins) + " Mins"
                    }

                } else if (hrs == 1) {
                    hrsmins = utils.mins_roundoff(hrs) + " Hr " + utils.mins_roundoff(mins) + " Mins"
                } else {
                    hrsmins = utils.mins_roundoff(hrs) + " Hrs " + utils.mins_roundoff(mins) + " Mins"
                }

            } else {
                if (mins == 1) {
                    hrsmins = "$mins Min"
                } else {
                    hrsmins = "$mins Mins"
                }
            }
            return hrsmins
        }
        return ""
    }

    override fun onBackPressed() {
        // Gives the same result as the cancel button: the prompt label is reported as
        // Unclassified, any other badge text as it is, plus the Position extra as an Int.
        val intent = Intent()
        if (selct_device_type.text.toString().equals("Classify this Trip", true)) {
            intent.putExtra("TripType", "Unclassified")
        } else {
            intent.putExtra("TripType", selct_device_type.text.toString())
        }
        intent.putExtra("Position", getIntent().getStringExtra("Position")!!.toInt())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {

        /**
         * Static state shared by the activity, its task and the snapshot callback. Each lateinit
         * must be assigned before it is read (settings in onCreate, map in onMapReady, options in
         * onPostExecute), and the values outlive any single instance.
         */
        internal lateinit var options: MarkerOptions
        internal lateinit var map: GoogleMap
        internal var position1: LatLng? = null
        internal var settings: SharedPreferences? = null
        /**
         * One helper instance used here for logging, JSON lookups, date text and unit labels.
         */
        val utils = AmberUtils()
        lateinit var selct_device_type: TextView
        /*
            Animation for the moving marker
         */
        fun animateMarker1(myMap: GoogleMap, marker: Marker?, directionPoint: List<LatLng>, hideMarker: Boolean): Unit {
            // Moves marker along directionPoint over 30000 ms, re-posting every 16 ms on a Handler
            // tied to the calling thread's Looper, so the calling thread must have one, such as
            // the main thread. Example: with 100 points, 15000 ms in gives t 0.5 and index 50, and
            // the index is clamped to the last point. An empty list gives index -1, so nothing
            // moves. When t reaches 1, the marker is hidden if hideMarker is true.
            val handler = Handler()
            val start = SystemClock.uptimeMillis()
            myMap.projection
            val interpolator: LinearInterpolator
            interpolator = LinearInterpolator()
            val duration: Long = 30000
            handler.post(object : Runnable {
                override fun run() {
                    val elapsed = SystemClock.uptimeMillis() - start
                    val t = interpolator.getInterpolation(elapsed.toFloat() / duration)
                    val index = Math.min((t * directionPoint.size).toInt(), directionPoint.size - 1)
                    if (index >= 0) {
                        marker?.position = directionPoint[index]
                    }
                    if (t < 1.0f) {
                        handler.postDelayed(this, 16)
                    } else {
                        marker?.isVisible = !hideMarker
                    }
                }
            })
        }

        fun radtodeg(brng: Double): Double {
            // Radians to degrees, rounded through Float, so about seven significant digits remain;
            // PI gives 180.0.
            return (brng * 180 / Math.PI).toFloat().toDouble()
        }


        fun degtoradiant(brng: Double): Double {
            // Degrees to radians with the same Float rounding; 180 gives PI in float precision,
            // about 3.1415927.
            return (brng * Math.PI / 180).toFloat().toDouble()
        }
    }


}
