/*
 * Collects a proof of delivery and sends it to the server: the recipient's first and last name, a
 * delivery date and time picked through two dialogs, a location picked from geocoded suggestions,
 * an optional challan photo from the camera or gallery, and a signature drawn with a finger. Fused
 * location updates run in the background, keep the device position and start an address lookup
 * service for each fix. Submit checks the fields, then renders the signature into mBitmap and sets
 * sign_uniqueFileName, so that render has to come before any upload. AsyncTasks then run one after
 * another, each only when the one before it succeeds: challan upload (only when a challan image
 * exists), signature upload, and finally updateDelivery. updateDelivery posts the returned image
 * URLs with the form values and coordinates, and the activity finishes once the server answers
 * "Y".
 */
package com.torvenex.driver.dashboard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.location.Geocoder
import android.location.Location
import android.media.ExifInterface
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.ResultReceiver
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.util.Base64
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.torvenex.driver.R
import com.torvenex.driver.adapter.GeoAutoCompleteAdapter
import com.torvenex.driver.service.GetAddressIntentService
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.DelayAutoCompleteTextView
import com.torvenex.driver.utils.GeoSearchResult
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Random

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import cz.msebera.android.httpclient.client.methods.HttpPost
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody
import cz.msebera.android.httpclient.entity.mime.content.StringBody
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient
import org.json.JSONObject

class Proof_Activity : AppCompatActivity(), TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * Screen width in pixels, read from the default display's metrics in onCreate.
     */
    private var width: Int = 0

    /**
     * Captured once when the activity is created and never refreshed; it seeds both the date
     * picker and the time picker, so they open at the time the screen was first shown.
     */
    internal var now = Calendar.getInstance()

    internal lateinit var ed_firstname: EditText
    internal lateinit var ed_lastname: EditText
    internal lateinit var ed_date: EditText
    private var parent: ScrollView? = null
    private var geo_autocomplete_clear: ImageView? = null
    internal lateinit var ed_location: DelayAutoCompleteTextView
    internal lateinit var img_chellan: ImageView
    private var linear_receipt: FrameLayout? = null
    internal lateinit var imgTxt: TextView
    internal lateinit var linear_signature: LinearLayout
    /**
     * The drawing view placed inside linear_signature; submit calls its save() to turn the strokes
     * into mBitmap and sign_uniqueFileName.
     */
    private var mSignature: signature? = null
    private var linear_sign: LinearLayout? = null
    private var mSignatureView: LinearLayout? = null
    /**
     * Created on the first save() at the size of linear_signature and reused by later saves;
     * upload_signImage re-encodes this bitmap rather than reading the file save() wrote.
     */
    private var mBitmap: Bitmap? = null
    internal lateinit var btn_submit: Button
    /**
     * The signature container that save() draws, so the saved bitmap holds the container's
     * background together with the strokes.
     */
    internal lateinit var mView: View
    private var sign_file: File? = null
    /**
     * Becomes true on any touch down or move inside the signature view and false again on clear();
     * submit refuses to go on while it is false.
     */
    private var mIsSignatureContain: Boolean = false

    /**
     * Empty until an image compress task finishes; submit uploads a challan only when this is
     * non-empty and challan_data is set.
     */
    private var chellan_uniqueFileName = ""
    /**
     * Cleared and then rebuilt by every save(); upload_chellanImage checks it before chaining to
     * the signature upload.
     */
    private var sign_uniqueFileName = ""

    /**
     * Filled from the ImageUrl that the server returns in a background task, then sent as
     * "Chellan" by updateDelivery; stays empty when no challan was uploaded.
     */
    var chellanimageUrl: String = ""
    var signatureUrl: String = ""

    /**
     * Read on each submit tap for validation; only _location is sent later, because updateDelivery
     * reads the name and date from the fields again.
     */
    private var _name: String = ""
    private var _date: String = ""
    private var _location: String = ""

    internal var prooflist = ArrayList<HashMap<String, String>>()
    /**
     * Builds the date field's text in two steps: onDateSet resets it to the date, then onTimeSet
     * appends a space and the time.
     */
    private val date_sb = StringBuilder()
    /**
     * Set by createImageFile to a file path and by getImageUri to a content Uri string.
     */
    internal var mCurrentPhotoPath: String = ""

    private val util = AmberUtils()
    /**
     * Private preferences named by util.PreferenceName; the driver id read from here goes into
     * every upload and every generated file name.
     */
    private var settings: SharedPreferences? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)
        width = displaymetrics.widthPixels

        // The title is read before the action bar is hidden so it can be shown in the layout's own
        // header; a theme with no action bar makes the !! throw.
        val actionBar = supportActionBar
        val title = actionBar!!.title
        actionBar.hide()

        // Must be set before any file name is built or any upload runs, since those dereference
        // settings with !!.
        settings = getSharedPreferences(util.PreferenceName, Context.MODE_PRIVATE)

        setContentView(R.layout.activity_proof)
        val back = findViewById<LinearLayout>(R.id.left_linear)
        val txtTitle = findViewById<TextView>(R.id.txt_header_title)

        val linearToggle = findViewById<LinearLayout>(R.id.right_linear)
        txtTitle.text = title!!.toString()

        back.visibility = View.VISIBLE
        linearToggle.visibility = View.INVISIBLE

        val imgBack = findViewById<ImageView>(R.id.img_notification)

        back.setOnClickListener { onBackPressed() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imgBack.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            imgBack.setImageDrawable(resources.getDrawable(R.drawable.back))
        }

        ed_firstname = findViewById(R.id.ed_firstname)
        ed_lastname = findViewById(R.id.ed_lastname)
        ed_date = findViewById(R.id.ed_date)
        parent = findViewById(R.id.parent_scroll)
        geo_autocomplete_clear = findViewById(R.id.geo_autocomplete_clear)
        ed_location = findViewById(R.id.ed_location)
        img_chellan = findViewById(R.id.img_chellan)
        linear_receipt = findViewById(R.id.chellan_receipt_lay)
        imgTxt = findViewById(R.id.imgTxt)
        linear_signature = findViewById(R.id.linear_signature)
        btn_submit = findViewById(R.id.btn_submit)
        val txt_clear = findViewById<TextView>(R.id.tv_clear_sign)

        // Underlines the whole "Clear" label, from index 0 to its length.
        val spannableString = SpannableString("Clear")
        spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)
        txt_clear.text = spannableString

        // Built on the application context; the view only draws strokes and touches activity state
        // through the inner-class link.
        mSignature = signature(applicationContext)
        mSignature?.setBackgroundColor(Color.TRANSPARENT)

        // Fills the container's width and wraps its height, so the container's size decides the
        // bitmap size in save().
        linear_signature.addView(mSignature, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // save() draws this container and not the signature view alone, so the bitmap matches
        // linear_signature's width and height.
        mView = linear_signature

        txt_clear.setOnClickListener { mSignature?.clear() }

        // A Handler made with no arguments on the main thread uses the main looper, so address
        // results reach LocationAddressResultReceiver on the UI thread.
        val handler = Handler()
        addressResultReceiver = LocationAddressResultReceiver(handler)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this@Proof_Activity)

        // Zero means no fix yet; the callback below stores only the first fix here. Example: a
        // first fix at (12.5, 77.3) stays in currentLat and currentLong even after later fixes
        // arrive.
        currentLat = 0.0; currentLong = 0.0

        // Offline, an alert is shown and no location updates or callback are set up;
        // locationCallback stays null, which onPause checks before removing updates.
        if (!util.isDataConnected(applicationContext))
            util.InternetAlert(this)
        else {
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult?) {
                    // Only the first location of each batch is used; currentLocation tracks the
                    // latest fix and is what getAddress sends to the service.
                    currentLocation = locationResult!!.locations[0]
                    if (currentLat == (0.0) && currentLong == (0.0)) {
                        currentLat = currentLocation!!.latitude
                        currentLong = currentLocation!!.longitude
                    }
                    // Starts an address lookup for every fix, which is about every one to two
                    // seconds given the request intervals.
                    getAddress()
                }
            }
            startLocationUpdates()
        }

        // Scrolls to the bottom so the location field stays visible above the soft keyboard.
        ed_location.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                parent?.scrollTo(0, parent!!.bottom)
            }
        }

        //click listener of chellan
        img_chellan.setOnClickListener {
            // Only the camera permission is checked here, but both camera and external storage are
            // requested; the answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
            } else {
                captureImageInitialization()
            }
        }

        // The keyboard is hidden on every focus change of the date field; gaining focus also opens
        // the date picker, which leads on to the time picker.
        ed_date.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            if (hasFocus) {
                parent?.scrollTo(0, parent!!.bottom)
                // Opens on the date held in now, not on any date already in the field.
                val dpd = DatePickerDialog.newInstance(this@Proof_Activity, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
                dpd.setTitle("DELIVERY DATE")
                dpd.accentColor = resources.getColor(R.color.highlight_new_bg_color)
                dpd.version = DatePickerDialog.Version.VERSION_2
                dpd.setOnCancelListener(DialogInterface.OnCancelListener { dpd.dismiss() })
                dpd.isCancelable = true

                val cal = Calendar.getInstance()
                // Today is the latest date allowed, so a future delivery date cannot be picked.
                dpd.maxDate = cal
                dpd.show(supportFragmentManager, "Datepickerdialog")
            }
        }

        // Suggestions start once at least THRESHOLD (2) characters are typed.
        ed_location.threshold = THRESHOLD
        ed_location.setAdapter(GeoAutoCompleteAdapter(this))

        // Picking a suggestion sets the text and the latitude and longitude sent as Latitude and
        // Longitude; typed text alone leaves them at their previous values, which are 0.0 if
        // nothing was ever picked.
        ed_location.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val result = parent.getItemAtPosition(position) as GeoSearchResult
            ed_location.setText(result.address)
            latitude = result.lat
            longitude = result.longi
        }

        // Shows the clear icon only while the field has text; the other two callbacks do nothing.
        ed_location.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s!!.length > 0) {
                    geo_autocomplete_clear!!.visibility = View.VISIBLE
                } else {
                    geo_autocomplete_clear!!.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // Clearing the text fires afterTextChanged, which hides this icon again.
        geo_autocomplete_clear!!.setOnClickListener { ed_location.setText("") }

        btn_submit.setOnClickListener {
            // The parts are trimmed, joined with a space and trimmed again. Example: first "Ana",
            // last blank gives "Ana " and then "Ana"; both blank gives "", which shows the
            // first-name message.
            _name = (ed_firstname.text.toString().trim() +" "+ed_lastname.text.toString().trim()).trim()
            _date = ed_date.text.toString().trim()
            _location = ed_location.text.toString().trim()
            if (_name.isEmpty()) {
                Toast.makeText(applicationContext, "Please enter the first name", Toast.LENGTH_SHORT).show()
            } else if (_date.isEmpty()) {
                Toast.makeText(applicationContext, "Please enter the date", Toast.LENGTH_SHORT).show()
            } else if (_location.isEmpty()) {
                Toast.makeText(applicationContext, "Please enter the location", Toast.LENGTH_SHORT).show()
            } else if (mIsSignatureContain == false) {
                Toast.makeText(applicationContext, "Please put your signature", Toast.LENGTH_SHORT).show()
            } else {
                util.Logcats("tag", " btn of submit proof of delivery :$chellan_uniqueFileName && $sign_uniqueFileName\n $chellan_file && $sign_file")

                // Connectivity is checked again at submit, because the uploads below need the
                // network.
                if (!util.isDataConnected(applicationContext))
                    util.InternetAlert(this)
                else {
                    // Must run before the upload choice: it sets sign_uniqueFileName and creates
                    // mBitmap, which upload_signImage re-encodes.
                    mSignature!!.save(mView)
                    util.Logcats("tag", " btn of submit proof of delivery 338:$chellan_uniqueFileName && $sign_uniqueFileName\n $chellan_file && $sign_file")

                    util.Logcats("tag", " btn of submit proof of delivery :339")
                    // With a challan image the chain is challan upload, then signature upload,
                    // then updateDelivery; without one it starts at the signature upload. save()
                    // sets sign_uniqueFileName at its end, even after a write error, so the second
                    // branch is normally taken.
                    if (chellan_uniqueFileName.isNotEmpty() && challan_data != null) {
                        util.Logcats("tag", " btn of submit proof of delivery :341")
                        upload_chellanImage().execute()
                    } else if (sign_uniqueFileName.isNotEmpty()) {
                        util.Logcats("tag", " btn of submit proof of delivery :344")
                        upload_signImage().execute()
                    }
                }
            }
        }
    }

    /**
     * Shows a two-item chooser: item 0 launches the camera and any other item opens the gallery.
     * Each choice first makes sure the permissions are granted, and the result comes back through
     * onActivityResult.
     */
    private fun captureImageInitialization() {
        val items = arrayOf("Take from camera", "Select from gallery")
        val adapter = ArrayAdapter(this, android.R.layout.select_dialog_item, items)

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select Image")
        builder.setAdapter(adapter) { dialog, item ->
            if (item == 0) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
                } else {
                    takePicture()
                }
            } else {
                // The gallery branch asks for permissions again only when both camera and storage
                // are denied; if either one is granted it opens the gallery.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
                } else {
                    openGallery()
                }
            }
        }
        // Kept in the dialog field; builder.create() is shown straight away.
        dialog = builder.create()
        dialog!!.show()
    }

    /**
     * Makes an empty JPEG file in the app's external pictures directory and records its absolute
     * path in mCurrentPhotoPath.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile puts random digits between the prefix and the ".jpg" suffix, so two files
        // made in the same second get different names.
        val image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        mCurrentPhotoPath = image.absolutePath
        return image
    }

    /**
     * ACTION_PICK for any image type; the result comes back with REQUEST_CODE_GALLERY and its data
     * holds the content Uri.
     */
    private fun openGallery() {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_GALLERY)
    }

    /**
     * With no output Uri supplied, the camera app returns only a small thumbnail in the "data"
     * extra, which onActivityResult reads.
     */
    private fun takePicture() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
        }
    }

    /**
     * Pads each part to two digits and fixes seconds at zero. Example: 9 h 5 min gives "09:05:00",
     * and the field then reads "yyyy-MM-dd 09:05:00" with the date from onDateSet.
     */
    override fun onTimeSet(view: com.wdullaer.materialdatetimepicker.time.TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        val hour_build = (if (hourOfDay < 10) "0" else "") + hourOfDay
        val min_build = if (minute < 10) "0" + minute else "" + minute
        val sec_build = "00"

        val time = "$hour_build:$min_build:$sec_build"

        date_sb.append(" ")
        date_sb.append(time)

        ed_date.setText(date_sb.toString())
        // Moves focus on to the next field, the location, after the date and time are complete.
        ed_location.requestFocus()
    }


    internal lateinit var photoURI: Uri

    /**
     * Only RESULT_OK is handled, so a cancelled pick or capture leaves the current challan as it
     * was. Both sources write to the same chellan.jpg in the album directory.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        //Detects request codes
        if (resultCode == Activity.RESULT_OK) {
            val newFile = this.getAlbumStorageDir(applicationContext, "Amber").absolutePath + "/chellan.jpg"
            // chellan_file lives in the companion object; it is replaced here with the target path
            // before saveImage writes to it.
            chellan_file = File(newFile)


            if (requestCode == REQUEST_CODE_GALLERY) {
                try {
                    // The full-size image is loaded, then saveImage writes it as JPEG at quality
                    // 90 into chellan_file and keeps its bytes in challan_data. ImageCompressEx2
                    // then rescales that file in place, because its source and target are the same
                    // path.
                    val contentURI = data!!.data
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, contentURI)
                    val path = saveImage(bitmap)
                    Toast.makeText(this@Proof_Activity, "Image Saved!", Toast.LENGTH_SHORT).show()

                    ImageCompressEx2(path, chellan_file.absolutePath).execute()

                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this@Proof_Activity, "Failed!", Toast.LENGTH_SHORT).show()
                }

            } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
                try {
                    // The thumbnail is also added to the shared images collection through
                    // getImageUri, then saved and compressed like a gallery image. Any exception
                    // here is caught with no message.
                    val thumbnail = data!!.extras?.get("data") as Bitmap
                    getImageUri(applicationContext, thumbnail)
                    val path = saveImage(thumbnail)

                    ImageCompressEx2(path, chellan_file.absolutePath).execute()

                } catch (e: Exception) {
                }
            }
        }
    }


    /**
     * The JPEG bytes saveImage produced at quality 90; upload_chellanImage sends these bytes, not
     * the rescaled file that ImageCompressEx2 writes later.
     */
    private var challan_data: ByteArray? = null

    /**
     * Encodes the bitmap as JPEG at quality 90, keeps the bytes in challan_data, writes them to
     * chellan_file and asks the media scanner to index the file. It returns the file's absolute
     * path, or "" after an IOException.
     */
    fun saveImage(myBitmap: Bitmap): String {
        try {
            val bytes = ByteArrayOutputStream()
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)
            challan_data = bytes.toByteArray()

            val fo = FileOutputStream(chellan_file)
            fo.write(bytes.toByteArray())
            // Indexes the file as image/jpeg so media providers can list it; the scan runs
            // asynchronously, with no completion callback.
            MediaScannerConnection.scanFile(this,
                    arrayOf(chellan_file.path),
                    arrayOf("image/jpeg"), null)
            fo.close()
            util.Logcats("TAG", "File Saved::--->" + chellan_file.absolutePath)

            return chellan_file.absolutePath

        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        return ""
    }

    /**
     * MediaStore.Images.Media.insertImage stores the bitmap in the shared images collection with
     * the title "Title" and returns a content Uri string, which is also stored in
     * mCurrentPhotoPath.
     */
    private fun getImageUri(inContext: Context, inImage: Bitmap): Uri {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
        val path = MediaStore.Images.Media.insertImage(inContext.contentResolver, inImage, "Title", null)
        mCurrentPhotoPath = Uri.parse(path).toString()
        return Uri.parse(path)
    }

    /**
     * Runs the same fit-and-rotate steps as compressImage2, but takes the source from
     * getRealPathFromURI instead of a file path, and writes to filename.
     */
    fun compressImage(imageUri: Uri, filename: String): String {
        util.Logcats("tag", "image get from conent resolver filePath filePath:" + imageUri)
        val realPath = getRealPathFromURI(imageUri)

        var scaledBitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        // first pass only reads the image bounds
        options.inJustDecodeBounds = true
        var bmp: Bitmap? = BitmapFactory.decodeFile(realPath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        val maxHeight = 816.0f
        val maxWidth = 612.0f
        val imgRatio = (actualWidth / actualHeight).toFloat()
        val maxRatio = maxWidth / maxHeight

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                actualWidth = (maxHeight / actualHeight * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                actualHeight = (maxWidth / actualWidth * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
            }
        }

        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            bmp = BitmapFactory.decodeFile(realPath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.matrix = scaleMatrix
        canvas.drawBitmap(bmp!!, middleX - bmp.width / 2, middleY - bmp.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        //check the rotation of the image and display it properly
        try {
            val exif = ExifInterface(realPath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            util.Logcats("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                util.Logcats("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                util.Logcats("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                util.Logcats("EXIF", "Exif: $orientation")
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height,
                    matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            util.Logcats("tag", "image get from 1074 :" + filename)
            val out = FileOutputStream(filename)
            scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, out)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            util.Logcats("tag", "image get from 1082 :" + e.message)

        }
        util.Logcats("tag", "image get from 1084 :" + filename)
        return filename
    }


    /**
     * Scales an image file down to fit 612x816, keeping its aspect ratio, turns it upright using
     * its EXIF orientation and writes it as JPEG at quality 80 to filename. It returns filename
     * even when writing fails.
     */
    fun compressImage2(filePath: String, filename: String): String {
        util.Logcats("tag", "image get from conent resolver filePath filePath:" + filePath)
        val realPath = filePath

        var scaledBitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        // first pass only reads the image bounds
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, decodeFile allocates no pixels and returns null; it only
        // fills outWidth and outHeight.
        var bmp: Bitmap? = BitmapFactory.decodeFile(realPath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

        val maxHeight = 816.0f
        val maxWidth = 612.0f
        val imgRatio = actualWidth.toFloat() / actualHeight
        val maxRatio = maxWidth / maxHeight

        // Images inside 612x816 keep their size. Example 4000x3000: ratio 1.33 > 0.75 gives 612
        // wide and 3000*612/4000 = 459 high. Example 1000x2000: ratio 0.5 < 0.75 gives 408x816.
        // Example 3000x4000: ratio equals 0.75 and gives exactly 612x816.
        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            if (imgRatio < maxRatio) {
                actualWidth = (maxHeight / actualHeight * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                actualHeight = (maxWidth / actualWidth * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()
            }
        }

        // The sample size makes the decoder skip pixels, so the full decode below stays near the
        // target size instead of loading the whole original.
        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)
        options.inJustDecodeBounds = false
        options.inPurgeable = true
        options.inInputShareable = true
        options.inTempStorage = ByteArray(16 * 1024)

        try {
            // If this decode runs out of memory the error is only printed; bmp stays null and the
            // drawing below throws.
            bmp = BitmapFactory.decodeFile(realPath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        try {
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // After a full decode, outWidth and outHeight hold the size of the sampled bitmap, so
        // these ratios stretch the sampled bitmap to the exact target. Example: 4000x3000 sampled
        // by 7 decodes to 571x428, and 612/571 gives about 1.07.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        // The bitmap is drawn centred on the canvas middle, and scaling about that same middle
        // makes it fill the target canvas.
        val canvas = Canvas(scaledBitmap!!)
        canvas.matrix = scaleMatrix
        canvas.drawBitmap(bmp!!, middleX - bmp.width / 2, middleY - bmp.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

        //check the rotation of the image and display it properly
        try {
            // EXIF is read from the source file; 90, 180 and 270 rotate the result, and any other
            // orientation value leaves the identity matrix, so the bitmap is copied unchanged.
            val exif = ExifInterface(realPath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            util.Logcats("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                util.Logcats("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                util.Logcats("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                util.Logcats("EXIF", "Exif: $orientation")
            }
            // With a rotation matrix the new bitmap swaps its sides, for example 612x459 turned 90
            // degrees becomes 459x612; true applies filtering while transforming.
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height,
                    matrix, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        try {
            util.Logcats("tag", "image get from 1074 :" + filename)
            val out = FileOutputStream(filename)
            scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 80, out)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            util.Logcats("tag", "image get from 1082 :" + e.message)

        }
        util.Logcats("tag", "image get from 1084 :" + filename)
        return filename

    }

    /**
     * Queries all columns of the Uri and returns the cursor; the caller has to close it.
     */
    fun initCursor(contentUri: Uri): Cursor {
        lateinit var cursor: Cursor
        util.Logcats("tag", "image get from 1135 :" + contentUri)
        val resolver = contentResolver
        if (resolver != null) {
            cursor = resolver.query(contentUri, null, null, null, null)!!
            util.Logcats("tag", "image get from 1140 :" + cursor.columnCount)
        }
        return cursor
    }

    /**
     * Returns the DISPLAY_NAME value of the first row as the provider reports it, or "" for a null
     * Uri or a null cursor. use closes the cursor even if reading the name throws.
     */
    private fun getRealPathFromURI(contentUri: Uri?): String {
        if (contentUri != null) {
            val cursor = contentResolver.query(contentUri, null, null, null, null)
            if (cursor != null) {
                val name: String
                cursor.use {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    it.getColumnIndex(OpenableColumns.SIZE)

                    it.moveToFirst()

                    name = it.getString(nameIndex)
                }
                return name
            }
        }
        return ""
    }

    /**
     * Starts from the smaller of the rounded height and width ratios, then raises the value while
     * the sampled pixel count is above twice the requested area. Example 4000x3000 to 612x459:
     * both ratios round to 7; 12,000,000/49 = 244,898 is under 561,816, so 7 is returned.
     */
    fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            // The smaller ratio keeps the sampled image at least about as large as the request in
            // one dimension.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
        }

        val totalPixels = (width * height).toFloat()

        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

        // Each step raises the divisor to inSampleSize squared, because sampling cuts both width
        // and height.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * monthOfYear counts from zero, so 1 is added; month and day are padded to two digits.
     * Example: month index 2, day 7 gives "-03-07". The field is only written in onTimeSet, so
     * cancelling the time picker leaves it as it was.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val month_build = if (monthOfYear + 1 < 10) "0" else ""
        val day_build = if (dayOfMonth < 10) "0" + dayOfMonth else "" + dayOfMonth

        val dateTime = "" + year + "-" + month_build + (monthOfYear + 1) + "-" + day_build

        // Clearing first keeps an earlier date and time from staying at the front when a new date
        // is picked.
        date_sb.setLength(0)
        date_sb.append(dateTime)

        // The time picker is seeded with now's hour and minute and calls back onTimeSet on this
        // activity.
        util.showTimePicker(this, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
    }




    /**
     * Returns a folder named albumName under the app-specific external pictures directory. mkdirs
     * returns false when the folder already exists, and the File is returned whether or not
     * creation worked.
     */
    fun getAlbumStorageDir(context: Context, albumName: String): File {
        // Get the directory for the app's private pictures directory.
        val file = File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), albumName)
        if (!file.mkdirs()) {
            file.mkdirs()
        }
        return file
    }

    /**
     * Each read builds a new path "MyFolder/Images/<current millis>.jpg" under the shared external
     * storage root, creating the folders when they are missing.
     */
    val filename: String
        get() {
            val file = Environment.getExternalStorageDirectory()
            val dir = File(file.path + "/MyFolder/Images")
            if (!dir.exists())
                dir.mkdirs()
            val fileName = System.currentTimeMillis().toString() + ".jpg"
            return dir.absolutePath + "/" + fileName
        }

    /**
     * Collects every stroke into one Path and draws it with a 5 px round-join black stroke. Touch
     * handling sets mIsSignatureContain and invalidates only the area of each new segment.
     */
    inner class signature(context: Context) : View(context) {
        private val paint = Paint()
        private val path = Path()

        private var lastTouchX: Float = 0.toFloat()
        private var lastTouchY: Float = 0.toFloat()
        /**
         * Bounding box of the latest segment, used to redraw only the part of the view that
         * changed.
         */
        private val dirtyRect = RectF()

        /**
         * Half the width pads the invalidated box, so stroke edges just outside the touch points
         * are redrawn too.
         */
        private val STROKE_WIDTH = 5f
        private val HALF_STROKE_WIDTH = STROKE_WIDTH / 2

        init {
            paint.isAntiAlias = true
            paint.color = Color.BLACK
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeWidth = STROKE_WIDTH
        }

        /**
         * MEDIA_MOUNTED is the only state in which external storage is both readable and writable.
         */
        fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            return if (Environment.MEDIA_MOUNTED == state) {
                true
            } else false
        }

        /**
         * Draws the given view into mBitmap, writes it to sign.jpg in the album folder, and then
         * builds sign_uniqueFileName from the driver id, the current millis and a random value.
         */
        fun save(v: View) {
            sign_uniqueFileName = ""
            if (mBitmap == null) {
                // RGB_565 has no alpha channel, so transparent areas of the container come out as
                // opaque pixels in the bitmap.
                mBitmap = Bitmap.createBitmap(linear_signature.width,
                        linear_signature.height, Bitmap.Config.RGB_565)
            }
            val canvas = Canvas(mBitmap!!)
            try {
                val newFile = getAlbumStorageDir(applicationContext, "Amber").absolutePath + "/sign.jpg"
                sign_file = File(newFile)

                val mFileOutStream = FileOutputStream(sign_file!!)

                // Drawing the container paints its background and its children, including this
                // signature view, onto mBitmap.
                v.draw(canvas)
                // The PNG format is lossless, so the quality argument of 90 has no effect on the
                // output.
                mBitmap!!.compress(Bitmap.CompressFormat.PNG, 90, mFileOutStream)
                mFileOutStream.flush()
                mFileOutStream.close()

            } catch (e: IOException) {
                e.printStackTrace()
            }

            val rand = Random()
            // nextInt(15) returns 0 to 14, so the suffix is between 65 and 79 inclusive.
            val rand_int1 = rand.nextInt(15) + 65 //65

            val tsLong = Calendar.getInstance().time.time
            val ts = tsLong.toString()

            // Example result: "Signature_<driverId>_<millis>_72.jpg"; the driver id is "" when it
            // is missing from the preferences.
            sign_uniqueFileName = "Signature_" + settings!!.getString(util.DRIVERID, "") + "_" + ts + "_" + rand_int1 + ".jpg"
        }

        /**
         * Resets the path and redraws, so the view shows blank and submit again asks for a
         * signature.
         */
        fun clear() {
            path.reset()
            invalidate()
            mIsSignatureContain = false
        }

        override fun onDraw(canvas: Canvas) {
            canvas.drawPath(path, paint)
        }

        /**
         * Every touch is treated as drawing; down starts a new sub-path and move or up extends it
         * through all batched points.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val eventX = event.x
            val eventY = event.y

            // Here parent is this view's own parent; the request travels up through the ancestors,
            // so the scroll view does not take the drag while the user signs.
            parent.requestDisallowInterceptTouchEvent(true)

            when (event.action) {
                // Returning true on down is what makes the view receive the move and up events
                // that follow.
                MotionEvent.ACTION_DOWN -> {
                    path.moveTo(eventX, eventY)
                    lastTouchX = eventX
                    lastTouchY = eventY
                    mIsSignatureContain = true
                    return true
                }

                // Touch events batch several samples; joining every historical point keeps fast
                // strokes smooth instead of cutting corners.
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {

                    mIsSignatureContain = true
                    resetDirtyRect(eventX, eventY)
                    val historicalSize = event.historySize
                    for (i in 0 until historicalSize) {
                        val historicalX = event.getHistoricalX(i)
                        val historicalY = event.getHistoricalY(i)
                        expandDirtyRect(historicalX, historicalY)
                        path.lineTo(historicalX, historicalY)
                    }
                    path.lineTo(eventX, eventY)

                    // Example: last (10,10), now (30,20), half width 2.5 gives the region 7,7 to
                    // 32,22 after toInt truncation.
                    invalidate(
                            (dirtyRect.left - HALF_STROKE_WIDTH).toInt(),
                            (dirtyRect.top - HALF_STROKE_WIDTH).toInt(),
                            (dirtyRect.right + HALF_STROKE_WIDTH).toInt(),
                            (dirtyRect.bottom + HALF_STROKE_WIDTH).toInt())
                    lastTouchX = eventX
                    lastTouchY = eventY

                    return true
                }

                else -> return false
            }
        }

        /**
         * Widens the box to take in a batched point; the else-if form is enough because left never
         * exceeds right and top never exceeds bottom.
         */
        private fun expandDirtyRect(historicalX: Float, historicalY: Float) {
            if (historicalX < dirtyRect.left) {
                dirtyRect.left = historicalX
            } else if (historicalX > dirtyRect.right) {
                dirtyRect.right = historicalX
            }

            if (historicalY < dirtyRect.top) {
                dirtyRect.top = historicalY
            } else if (historicalY > dirtyRect.bottom) {
                dirtyRect.bottom = historicalY
            }
        }

        /**
         * Starts the box as the rectangle spanned by the previous and the current touch point.
         */
        private fun resetDirtyRect(eventX: Float, eventY: Float) {
            dirtyRect.left = Math.min(lastTouchX, eventX)
            dirtyRect.right = Math.max(lastTouchX, eventX)
            dirtyRect.top = Math.min(lastTouchY, eventY)
            dirtyRect.bottom = Math.max(lastTouchY, eventY)
        }
    }


    /**
     * Uploads the challan bytes under chellan_uniqueFileName while a non-cancelable HUD is shown.
     * It stores the returned URL in chellanimageUrl and, on success, starts upload_signImage; on
     * failure the HUD closes and the chain stops with no message.
     */
    private inner class upload_chellanImage : AsyncTask<String, Void, Boolean>() {
        private var mProgressHUD: ProgressHUD = ProgressHUD(this@Proof_Activity)
        internal var filename = ""
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@Proof_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {

            // The path string is used only for the null check and for logging; the bytes that are
            // sent come from challan_data.
            val tag = "" + chellan_file
            try {
                // Any exception, including a network, HTTP status or JSON error, is printed and
                // leaves filename empty, so the task returns false.
                filename = uploadImageToAWS(tag, chellan_uniqueFileName, challan_data!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            util.Logcats("tag", " btn of submit proof of delivery 498 :$chellan_uniqueFileName && $sign_uniqueFileName\n $chellan_file &&filename&&:" + filename)
            if (filename.isEmpty())
                return false
            else {
                chellanimageUrl = filename
                util.Logcats("tag", " btn of submit proof of delivery :$chellan_uniqueFileName && $sign_uniqueFileName\n $chellan_file && $sign_file \n chellanimageUrl:$chellanimageUrl")
                return true
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            mProgressHUD.dialogcancel()
            util.Logcats("tag", " btn of submit proof of delivery 511 :$chellan_uniqueFileName && $sign_uniqueFileName\n $chellan_file && $sign_file")
            if (result!!) {
                util.Logcats("tag", "image upload response line no: 514:")
                if (sign_uniqueFileName.isNotEmpty())
                    upload_signImage().execute()
            }
        }

        /**
         * Sends a multipart POST to util.ADD_IMAGE with the bytes as the "file" part, named by
         * filename, plus driver and device fields. It returns the ImageUrl value when "success"
         * equals "Y" in any letter case, and "" otherwise.
         */
        @Throws(Exception::class)
        private fun uploadImageToAWS(selectedImagePath: String?, filename: String, data: ByteArray?): String {
            if (selectedImagePath == null) {
                Toast.makeText(this@Proof_Activity, "Could not find the filepath of the selected file", Toast.LENGTH_LONG).show()
                return ""
            }

            util.Logcats("tag", " btn of submit proof of delivery 653 :$selectedImagePath && :$filename")

            val bab = ByteArrayBody(data!!, filename)

            val httpClient = DefaultHttpClient()
            val httppost = HttpPost(util.ADD_IMAGE)

            val multipartContent = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)

            multipartContent.addPart("file", bab)
            multipartContent.addPart("DriverId", StringBody("" + settings!!.getString(util.DRIVERID, "")))

            multipartContent.addPart("Platform", StringBody("Android"))
            multipartContent.addPart("DeviceId", StringBody(util.getAndroidID(applicationContext)))
            multipartContent.addPart("DeviceOffset", StringBody("" + util.getDeviceOffset(applicationContext) / 1000))
            multipartContent.addPart("CurrentTime", StringBody(util.getDeviceTimeStamp()))
            multipartContent.addPart("DeviceTimezone", StringBody(util.gettimezone(applicationContext)))
            multipartContent.addPart("Version", StringBody("1.0.0"))
            val appname = "AmberDriver"
            multipartContent.addPart("Appname", StringBody(appname))

            httppost.entity = multipartContent.build()
            val responseHandler = BasicResponseHandler()
            // BasicResponseHandler returns the body for a success status and throws for status 300
            // and above; the caller catches that throw.
            val responseBody = httpClient.execute(httppost, responseHandler)
            util.Logcats("tag", " btn of submit proof of delivery 685 :" + responseBody)
            if (responseBody != null && !responseBody.equals("", ignoreCase = true)) {

                val json = JSONObject(responseBody)
                if (util.hasStringForKey(json, "success").equals("Y", ignoreCase = true)) {
                    return util.hasStringForKey(json, "ImageUrl")
                }
            }

            return ""
        }
    }



    /**
     * Re-encodes mBitmap as JPEG at quality 100 and uploads it under sign_uniqueFileName. It
     * stores the URL in signatureUrl and, on success, starts updateDelivery; on failure the chain
     * stops with no message.
     */
    private inner class upload_signImage : AsyncTask<String, Void, Boolean>() {
        private var mProgressHUD: ProgressHUD = ProgressHUD(this@Proof_Activity)
        internal var filename = ""
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(this@Proof_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean {
            // Outside the try, this throws if save() has never set sign_file, so save() has to run
            // first.
            val tag = "" + sign_file!!

            util.Logcats("tag", "image upload response line no: 712:$tag")
            try {
                val stream = ByteArrayOutputStream()
                mBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                val data = stream.toByteArray()
                util.Logcats("tag", "image upload response line no: 738:")
                filename = uploadImageToAWS(tag, sign_uniqueFileName, data)
            } catch (e: Exception) {
                e.printStackTrace()
                util.Logcats("tag", "image upload response line no: 743:" + e.message)
            }

            if (filename.isEmpty())
                return false
            else {
                signatureUrl = filename
                return true
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            mProgressHUD.dialogcancel()
            if (result!!) {
                util.Logcats("tag", "image upload response line no: 765:")
                updateDelivery().execute()
            }
        }

        /**
         * Same request and response rules as the challan upload: multipart POST to util.ADD_IMAGE,
         * returning ImageUrl when "success" is "Y" in any case, or "".
         */
        @Throws(Exception::class)
        private fun uploadImageToAWS(selectedImagePath: String?, filename: String, data: ByteArray?): String {
            if (selectedImagePath == null) {
                Toast.makeText(this@Proof_Activity, "Could not find the filepath of the selected file", Toast.LENGTH_LONG).show()
                return ""
            }

            val bab = ByteArrayBody(data!!, filename)

            val httpClient = DefaultHttpClient()
            val httppost = HttpPost(util.ADD_IMAGE)
            util.Logcats("tag", "image upload response line no: 835:")

            val multipartContent = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
            multipartContent.addPart("file", bab)

            multipartContent.addPart("DriverId", StringBody("" + settings!!.getString(util.DRIVERID, "")))
            multipartContent.addPart("Platform", StringBody("Android"))
            multipartContent.addPart("DeviceId", StringBody(util.getAndroidID(applicationContext)))
            multipartContent.addPart("DeviceOffset", StringBody("" + util.getDeviceOffset(applicationContext) / 1000))
            multipartContent.addPart("CurrentTime", StringBody(util.getDeviceTimeStamp()))
            multipartContent.addPart("DeviceTimezone", StringBody(util.gettimezone(applicationContext)))
            multipartContent.addPart("Version", StringBody("1.0.4"))
            val appname = "AmberDriver"
            multipartContent.addPart("Appname", StringBody(appname))

            util.Logcats("tag", "image upload response line no: 857:")
            httppost.entity = multipartContent.build()

            val responseHandler = BasicResponseHandler()
            val responseBody = httpClient.execute(httppost, responseHandler)
            if (responseBody != null && !responseBody.equals("", ignoreCase = true)) {
                util.Logcats("tag", "image upload response:" + responseBody)
                val json = JSONObject(responseBody)
                if (util.hasStringForKey(json, "success").equals("Y", ignoreCase = true)) {
                    return util.hasStringForKey(json, "ImageUrl")
                }
            }
            return ""
        }
    }


    /**
     * Runs compressImage off the main thread, then shows the result in img_chellan, hides the
     * placeholder text and sets chellan_uniqueFileName with a ".jpg" ending.
     */
    private inner class ImageCompressEx(internal var selectedImage: Uri, internal var _file: String) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg voids: String): String {
            util.Logcats("tag", "image get from 1122 :$selectedImage\n file as:$_file")
            val s = compressImage(selectedImage, _file)
            util.Logcats("tag", "image get from 1124 :$_file\n file as:$s")
            return s
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            util.Logcats("tag", "image get from 1132 :$s")
            val uri = Uri.parse(s)
            // ImageView skips reloading when it is given the same Uri again; clearing it first
            // forces the rewritten file to be read again.
            img_chellan.setImageURI(null)
            img_chellan.setImageURI(uri)
            imgTxt.visibility = View.GONE

            val rand_int1 = Random().nextInt(15) + 65
            val tsLong = Calendar.getInstance().time.time

            chellan_uniqueFileName = "Challan_" + settings!!.getString(util.DRIVERID, "") + "_" + tsLong + "_" + rand_int1 + ".jpg"
            util.Logcats("tag", "chellan unquie file name:$chellan_uniqueFileName\n s:$s")
        }
    }


    /**
     * Runs compressImage2 off the main thread. When it finishes it shows the file in img_chellan,
     * hides the placeholder text and sets chellan_uniqueFileName, which lets submit include the
     * challan upload.
     */
    private inner class ImageCompressEx2(internal var selectedImage: String, internal var _file: String) : AsyncTask<String, String, String>() {

        override fun doInBackground(vararg voids: String): String {
            util.Logcats("tag", "image get from 1122 :$selectedImage\n file as:$_file")
            val s = compressImage2(selectedImage, _file)
            util.Logcats("tag", "image get from 1124 :$_file\n file as:$s")
            return s
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            util.Logcats("tag", "image get from 1132 :$s")
            // A plain file path parsed as a Uri has no scheme, and ImageView loads such a Uri as a
            // file path.
            val uri = Uri.parse(s)
            img_chellan.setImageURI(null)
            img_chellan.setImageURI(uri)
            imgTxt.visibility = View.GONE

            // Random suffix between 65 and 79 inclusive, as in the signature name.
            val rand_int1 = Random().nextInt(15) + 65
            val tsLong = Calendar.getInstance().time.time

            // Example: "Challan_<driverId>_<millis>_70", with no file extension in this variant.
            chellan_uniqueFileName = "Challan_" + settings!!.getString(util.DRIVERID, "") + "_" + tsLong + "_" + rand_int1
            util.Logcats("tag", "chellan unquie file name:$chellan_uniqueFileName\n s:$s")
        }
    }


    /**
     * Receives the address service's results on the main-thread handler made in onCreate.
     */
    private var addressResultReceiver: LocationAddressResultReceiver? = null
    /**
     * Coordinates of the picked autocomplete suggestion, sent as Latitude and Longitude; both stay
     * 0.0 until a suggestion is picked.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private var locationCallback: LocationCallback? = null
    /**
     * The first device fix, sent as DeviceLatitude and DeviceLongitude; later fixes do not change
     * it.
     */
    private var currentLat = 0.0
    private var currentLong = 0.0
    /**
     * The latest fix, passed to the address service by getAddress.
     */
    private var currentLocation: Location? = null
    // Set once the updates are asked for: onResume asks again for those that onPause removed.
    private var locationUpdatesStarted = false

    /**
     * Requests the permission first when it is missing; the grant comes back through
     * onRequestPermissionsResult, which calls this method again. locationCallback has to be set
     * already, since it is dereferenced with !!.
     */
    private fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            // Asks for high-accuracy fixes about every 2 seconds, and accepts them as often as
            // every 1 second.
            val locationRequest = LocationRequest().apply {
                interval = 2000
                fastestInterval = 1000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }
            // A null Looper delivers callbacks on the calling thread's looper, here the main
            // thread.
            fusedLocationClient!!.requestLocationUpdates(locationRequest, locationCallback!!, null /* Looper */)
            locationUpdatesStarted = true
        }
    }

    /**
     * Handles the address service's answers: code 0 starts another lookup through getAddress, and
     * code 1 shows an "Address not found" message. The lookups keep repeating for as long as the
     * service answers 0.
     */
    private inner class LocationAddressResultReceiver : ResultReceiver {
        internal constructor(handler: Handler) : super(handler)

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {

            if (resultCode == 0) {
                getAddress()
            }
            if (resultCode == 1) {
                Toast.makeText(this@Proof_Activity, "Address not found, ", Toast.LENGTH_SHORT).show()
            }
            resultData.getString("address_result")

        }
    }

    /**
     * Starts GetAddressIntentService with the result receiver and the latest fix as extras; on
     * devices with no Geocoder backend it only shows a message.
     */
    private fun getAddress() {
        if (!Geocoder.isPresent()) {
            Toast.makeText(this, "Can't find current address, ", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, GetAddressIntentService::class.java)
        intent.putExtra("add_receiver", addressResultReceiver)
        intent.putExtra("add_location", currentLocation)
        startService(intent)
    }

    /**
     * For location, a grant starts updates and anything else shows the settings dialog. For the
     * file request, only the first result, the camera, is checked; after a grant nothing is opened
     * until the user taps the challan image again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                displayNeverAskAgainDialog("Location")
            }
        } else if (requestCode == FILE_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
                }
            } else {
                displayNeverAskAgainDialog("Camera & File")
            }
        }
    }


    /**
     * Explains which permission is needed; the button opens this app's system details screen,
     * where the user can grant it by hand.
     */
    fun displayNeverAskAgainDialog(msg: String) {
        val builder = AlertDialog.Builder(this@Proof_Activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Permission Alert")
        builder.setMessage("We need to access your " + msg + " for performing necessary actions for this feature. \n\nPlease enable these permissions through your app settings > Permissions > Enable permission")
        builder.setPositiveButton("Permit Manually") { dialogInterface, _ ->
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
            dialogInterface.dismiss()
        }
        builder.show()
    }

    /**
     * Updates are asked for again only when they were started earlier, so a screen that never got
     * the permission does not ask again on resume.
     */
    override fun onResume() {
        super.onResume()
        if (locationUpdatesStarted) startLocationUpdates()
    }

    /**
     * Removing updates stops new fixes, and the address lookups they start, while the screen is
     * not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        // no callback exists when location updates were never started
        val callback = locationCallback
        if (callback != null) {
            fusedLocationClient!!.removeLocationUpdates(callback)
        }
    }

    /**
     * Posts the proof of delivery as parallel key and value lists through PostDataHelper, and
     * finishes the activity when the response's "success" equals "Y".
     */
    private inner class updateDelivery : AsyncTask<String, Void, Boolean>() {
        private var mProgressHUD: ProgressHUD = ProgressHUD(this@Proof_Activity)
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        var name = ""
        var lastname = ""
        var date = ""

        /**
         * The field text is read here, on the main thread, before doInBackground runs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
             name= ed_firstname.text.toString()
             lastname= ed_lastname.text.toString()
             date= ed_date.text.toString()
            mProgressHUD.show(this@Proof_Activity, "Loading...", true, true)
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                // Each key is added just before its value, so index i of keys matches index i of
                // values.
                keys.add("DriverId");values.add("" + settings!!.getString(util.DRIVERID, ""))
                keys.add("Chellan");values.add(chellanimageUrl)
                keys.add("Signature");values.add(signatureUrl)
                keys.add("Location");values.add(_location)
                keys.add("Longitude");values.add("" + longitude)
                keys.add("DeviceLongitude");values.add("" + currentLong)
                keys.add("Latitude");values.add("" + latitude)
                keys.add("DeviceLatitude");values.add("" + currentLat)

                keys.add("FirstName");values.add(name.trim());
                keys.add("LastName");values.add(lastname.trim());
                keys.add("ManualDeliveryDate");values.add(date.trim())

                val postDataHelper = PostDataHelper(keys, values, applicationContext)
                val response = postDataHelper.postDataNew(util.ADD_PROOF_DELIVERY.trim())
                if (response != null) {
                    util.Logcats("response", "response of adding signature proof :" + response)
                    val json = JSONObject(response)
                    val jResult = util.hasStringForKey(json, "success")
                    // This check is case-sensitive, unlike the upload checks, which ignore case.
                    if (jResult == "Y") {
                        return true
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            mProgressHUD.dialogcancel()
            // On failure the HUD closes and the screen stays open, with no message shown.
            if (result!!) {
                finish()
            }
        }
    }






    /**
     * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a key and an IV
     * made from the given strings' bytes as they are; the ciphertext is Base64 without line
     * breaks. The key has to be 16, 24 or 32 bytes and the IV 16 bytes, or cipher init throws.
     */
    object AESCrypt {

        private var ALGORITHM = "AES/CBC/NoPadding"

        @Throws(Exception::class)
        fun encrypt(value: String, iv: String, key: String): String {
            val key = generateKey(key)

            val ivs = iv.toByteArray()
            val params = IvParameterSpec(ivs)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, params)
            val encryptedByteValue = cipher.doFinal(value.toByteArray())
            val encryptedValue64 = Base64.encodeToString(encryptedByteValue, Base64.NO_WRAP)

            return encryptedValue64
        }

        @Throws(Exception::class)
        fun decrypt(value: String, iv: String, key: String): String {
            val key = generateKey(key)

            val ivs = iv.toByteArray()
            val params = IvParameterSpec(ivs)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, params)
            // The one-argument String(ByteArray) here is Kotlin's UTF-8 decoder; the private
            // two-argument helper below does not match this call.
            val decryptedBytes = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP))

            return String(decryptedBytes)
        }

        private fun String(bytes: ByteArray, charset: String): String {
            return this.toString()
        }

        /**
         * toByteArray uses UTF-8, so non-ASCII characters take more than one byte and change the
         * key length.
         */
        private fun generateKey(password: String): Key {
            return SecretKeySpec(password.toByteArray(), ALGORITHM)
        }
    }






    /**
     * Request codes passed to startActivityForResult and requestPermissions and matched in the
     * result callbacks, plus the autocomplete threshold and the shared challan file.
     */
    companion object {
        private var REQUEST_IMAGE_CAPTURE: Int = 254
        private var REQUEST_CODE_GALLERY: Int = 354
        private var THRESHOLD = 2
        /**
         * Shared by every instance of the activity; it is an empty path until onActivityResult
         * points it at chellan.jpg.
         */
        var chellan_file: File = File("")

        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(1024) // Adjust if you want
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }

        private var LOCATION_PERMISSION_REQUEST_CODE = 2
        private var FILE_PERMISSION_REQUEST_CODE = 1221
    }






    /**
     * Holds the image source chooser built in captureImageInitialization.
     */
    private var dialog: AlertDialog? = null
    /**
     * Compares the Uri's authority with the external storage documents provider, and is true only
     * for an exact match.
     */
    fun isExternalStorageDocument(uri: Uri): Boolean {
        return "com.android.externalstorage.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is DownloadsProvider.
     */
    fun isDownloadsDocument(uri: Uri): Boolean {
        return "com.android.providers.downloads.documents" == uri.authority
    }

    /**
     * @param uri The Uri to check.
     * @return Whether the Uri authority is MediaProvider.
     */
    fun isMediaDocument(uri: Uri): Boolean {
        return "com.android.providers.media.documents" == uri.authority
    }
}
