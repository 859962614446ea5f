/*
 * Shows a map that follows the device as location fixes arrive. onCreate finds the map fragment,
 * requests the map asynchronously and starts CurrentLocationService. While the activity is
 * resumed, a local broadcast receiver reads each fix's latitude and longitude and passes them to
 * setTrackingStatus. That method keeps the previous fix in preLat and preLong and, once the map is
 * ready, asks doUiUpdate to slide a single marker from the previous fix to the new one. The slide
 * runs as Handler frames on the main thread, and each frame recentres the camera on the marker.
 */
package com.torvenex.driver.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.torvenex.driver.R
import com.torvenex.driver.service.CurrentLocationService
import com.torvenex.driver.sub.LatLngInterpolator
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class LiveTrackActivity : AppCompatActivity(), OnMapReadyCallback {

    private var googleMap: GoogleMap? = null
    private var marker: Marker? = null
    private var mapFragment: MapFragment? = null
    /**
     * Both being 0.0 means no fix is stored yet, so a real fix at exactly latitude 0 and longitude
     * 0 is treated the same as having none.
     */
    private var preLat: Double = 0.toDouble()
    private var preLong: Double = 0.toDouble()
    // Runs the marker animation's frames; a new fix's animation replaces the one still running.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_livetrack)
        supportActionBar!!.hide()
        initilizeMap()
    }

    private fun initilizeMap() {
        if (googleMap == null) {
            mapFragment = fragmentManager
                    .findFragmentById(R.id.map) as MapFragment
            mapFragment!!.getMapAsync(this)
        }
        val rlyt_loationvalue_fullmap = findViewById<RelativeLayout>(R.id.rlyt_loationvalue_fullmap)
        // The location value panel from the layout is kept hidden on this screen.
        rlyt_loationvalue_fullmap.setVisibility(View.INVISIBLE)
        startService(Intent(this, CurrentLocationService::class.java))
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        googleMap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
        googleMap!!.isMyLocationEnabled = false
        googleMap!!.uiSettings.isZoomControlsEnabled = false
        googleMap!!.uiSettings.isMyLocationButtonEnabled = false
        googleMap!!.uiSettings.isCompassEnabled = false
        googleMap!!.uiSettings.isRotateGesturesEnabled = false
        googleMap!!.uiSettings.isZoomGesturesEnabled = true
    }

    private fun setTrackingStatus(lat: Double, long: Double) {
        // The first fix, or one that comes before the map is ready, only records the position;
        // later fixes animate from the previous one.
        if (preLat == 0.0 && preLong == 0.0 || googleMap == null){
            preLat = lat
            preLong = long
        }else{
            doUiUpdate(LatLng(preLat, preLong), LatLng(lat, long))
            preLat = lat
            preLong = long
        }
    }

    override fun onResume() {
        super.onResume()
        // The receiver is registered only from resume to pause, so fixes broadcast while paused
        // are lost and the next animation starts from the last fix seen before pausing.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                IntentFilter(CurrentLocationService.STATUS_INTENT))
    }

    override fun onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        super.onPause()
    }

    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Missing extras read as 0.0; a fix of (0, 0) is still animated to, but it then resets
            // preLat and preLong to the no-fix state, so the following fix is only recorded.
            var lat = intent.getDoubleExtra("_LAT", 0.0)
            var long = intent.getDoubleExtra("_LONG", 0.0)
            setTrackingStatus(lat,
                    long)
        }
    }

    private fun doUiUpdate(startLocation: LatLng, endLocation: LatLng) {
        runOnUiThread(Runnable {
            // Only the first update creates the marker at the start point and moves the camera
            // there at zoom 15; later updates reuse the same marker.
            if (marker != null) {
                Log.d("tag", "start location: " + "135")
            } else {
                Log.d("tag", "start location: " + "138")
                marker = googleMap!!.addMarker(MarkerOptions()
                        .position(startLocation)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.newdashboard_driving1)))
                val position = CameraPosition.Builder()
                        .target(startLocation)
                        .zoom(15f).build()
                googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(position))
            }
            Log.d("tag", "start location:" + startLocation + "\nend location  :" + endLocation)
            val LatLngSpherical = LatLngInterpolator.Spherical()
            animateMarkerToGB(startLocation, endLocation, LatLngSpherical)
        })
    }

    internal fun animateMarkerToGB(startPosition: LatLng, finalPosition: LatLng, latLngInterpolator: LatLngInterpolator) {
        // The Handler uses the main looper (it is made with the activity), so frames run on the
        // main thread.
        handler.removeCallbacksAndMessages(null)
        val start = SystemClock.uptimeMillis()
        val interpolator = AccelerateDecelerateInterpolator()
        // Each frame divides the elapsed time by 20000 ms to get t, eases it with the
        // accelerate-decelerate curve and places the marker along the spherical path; for example,
        // 5000 ms elapsed gives t = 0.25.
        handler.post(object : Runnable {
            internal var elapsed: Long = 0
            internal var t: Float = 0.toFloat()
            internal var v: Float = 0.toFloat()
            private val durationInMs = 20000f

            override fun run() {
                elapsed = SystemClock.uptimeMillis() - start

                t = elapsed / durationInMs
                v = interpolator.getInterpolation(t)
                // On the first frame v is near 0, so the marker snaps to startPosition; if the
                // previous animation was cut short, this is a jump to that animation's target.
                marker!!.position = latLngInterpolator.interpolate(v, startPosition, finalPosition)

                // Every frame forces zoom 18 and recentres, overriding any pinch zoom made during
                // the animation.
                val position = CameraPosition.Builder()
                        .target(marker!!.position)
                        .zoom(18f).build()
                googleMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(position))
                // Frames repeat about every 16 ms until t reaches 1, so the last frame may run
                // with t slightly above 1.
                if (t < 1) {
                    handler.postDelayed(this, 16)
                }
            }
        })

    }
}
