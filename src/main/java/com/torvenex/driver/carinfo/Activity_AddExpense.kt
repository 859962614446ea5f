/*
 * Records a fuel expense (amount, odometer reading, volume, date and an optional cropped photo)
 * and posts it to the server, finishing with RESULT_OK when the server reports success. onCreate
 * reads the token and the StartDate/EndDate range from the intent and the user and driver IDs from
 * shared preferences, then findViews wires the widgets and defaults the date to EndDate. A photo
 * goes from the gallery or camera into the temp file mFileTemp, then through the CropImage
 * activity, and ends up in mUserBitmap, which also sets speedometerImageUrl as the upload file
 * name. Save starts AddExpenseTask, which uploads the bitmap first when there is one, then posts
 * the form fields through PostDataHelper. On success it writes the submitted values back to
 * preferences.
 */
package com.torvenex.driver.carinfo

import android.Manifest
import android.app.Activity
import androidx.fragment.app.FragmentActivity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.StringReader
import java.security.Key
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Properties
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

/**
 * Acts as its own click listener and date-set listener, so onClick tells views apart by identity
 * and onDateSet receives the picker's result.
 */
class Activity_AddExpense : FragmentActivity(), View.OnClickListener, DatePickerDialog.OnDateSetListener {

    private var logo: ImageView? = null
    private var top: MyTextView? = null
    private var below: MyTextView? = null
    private var txtExpenseDate: MyTextView? = null
    private var edtExpenseCost: EditText? = null
    private var edt_mileage_cost: EditText? = null
    private var edt_mileage_cost1: EditText? = null
    private var txt_mileage1: MyTextView? = null

    private var tv_sybol: TextView? = null
    private var txtExpenseSave: MyTextView? = null
    /**
     * sdate holds the label text shown in txtExpenseDate; datetimevalue holds the value sent as
     * the Date field, in formatdatetime's pattern.
     */
    internal var sdate: String? = ""
    internal var datetimevalue: String? = ""
    internal var format = SimpleDateFormat("EEEE, MMM dd, yyyy")
    internal var formatdatetime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * Captured when the activity is constructed, so the picker always opens on that day even
     * though the label starts at EndDate.
     */
    internal var now = Calendar.getInstance()

    val utils = AmberUtils()

    private var settings: SharedPreferences? = null
    private var AccessToken: String? = null
    private var UserToken: String? = null
    private var VinNumber: String? = null
    private var DriverId: String? = null
    internal var StartDate: String? = null
    internal var EndDate: String? = null
    /**
     * Kept so that onDestroy can cancel a save that is still running.
     */
    private var async_expense: AsyncTask<String, Void, Boolean>? = null
    private var Image_upload: AsyncTask<String, Void, Boolean>? = null
    private var mFileTemp: File? = null

    internal var mUserBitmap: Bitmap? = null
    private var CropImageURI: Uri? = null
    private var picUri: Uri? = null
    /**
     * File name sent with the uploaded image. It stays empty until a crop result arrives in
     * onActivityResult.
     */
    private var speedometerImageUrl: String
    private var dialog: AlertDialog? = null
    internal lateinit var whole: LinearLayout

    internal lateinit var img_crop: ImageView
    internal var mYear: Int = 0
    internal var mMonth: Int = 0
    internal var mDay: Int = 0
    internal var saveStatus: Boolean = false

    init {
        speedometerImageUrl = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addexpense)

        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        // Both IDs default to an empty string when the preference is missing.
        UserToken = settings!!.getString(utils.UserID, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")

        val extras = intent.extras
        // The caller must pass extras: a missing bundle throws here. The same Token extra is later
        // sent both as the auth token and as the Vin field.
        AccessToken = extras!!.getString("Token")
        VinNumber = AccessToken
        StartDate = extras.getString("StartDate")
        EndDate = extras.getString("EndDate")
        utils.Logcats("tag", "add expanse activity:" + StartDate + " & " + EndDate)
        findViews()
        // Must run before the click listener below is used, because that listener dereferences the
        // dialog built here.
        captureImageInitialization()

        // The temp photo goes to external storage when it is mounted, otherwise to the app's
        // private files directory.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            mFileTemp = File(Environment.getExternalStorageDirectory(), TEMP_PHOTO_FILE_NAME)
        } else {
            mFileTemp = File(filesDir, TEMP_PHOTO_FILE_NAME)
        }

        edt_mileage_cost!!.hint = " 0"
        val properties = Properties()
        try {
            // Parsing "key=<code>" through Properties turns backslash escapes in the stored
            // currency code into real characters before the code is used as a hint prefix.
            properties.load(StringReader("key=" + settings!!.getString(utils.CURRENCYCODE, "")!!))
            edtExpenseCost!!.hint = properties.getProperty("key") + " 0"
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The odometer field is pre-filled with text "0", so it always sends a value; the volume
        // field only has a hint and can send an empty string.
        edt_mileage_cost!!.setText("0")
        edt_mileage_cost1!!.hint = "0"
        txt_mileage1!!.text = "Volume (" + utils.getFuelUnit(settings!!) + ")"


        img_crop.setOnClickListener{
            dialog!!.show()
        }
    }

    private fun findViews() {
        logo = findViewById<View>(R.id.logo) as ImageView
        top = findViewById<View>(R.id.top) as MyTextView
        img_crop = findViewById<View>(R.id.img_crop) as ImageView
        below = findViewById<View>(R.id.below) as MyTextView
        txtExpenseDate = findViewById<View>(R.id.txt_expense_date) as MyTextView
        tv_sybol = findViewById<View>(R.id.tv_sybol) as TextView
        txt_mileage1 = findViewById<View>(R.id.txt_mileage1) as MyTextView
        edtExpenseCost = findViewById<View>(R.id.edt_expense_cost) as EditText
        edt_mileage_cost = findViewById<View>(R.id.edt_mileage_cost) as EditText
        edt_mileage_cost1 = findViewById<View>(R.id.edt_mileage_cost1) as EditText

        txtExpenseSave = findViewById<View>(R.id.txt_expense_save) as MyTextView

        txtExpenseDate!!.setOnClickListener(this)
        txtExpenseSave!!.setOnClickListener(this)

        val cal = Calendar.getInstance()
        cal.timeInMillis = utils.convert_millisec(EndDate)
        val milliSeconds = cal.timeInMillis
        // Until a date is picked, the request sends EndDate's timestamp, and the label shows its day.
        datetimevalue = formatdatetime.format(Date(milliSeconds))
        sdate = format.format(Date(milliSeconds))
        txtExpenseDate!!.setText(" " + sdate)

        // The root layout is stretched to the full screen size, and tapping it closes the activity
        // without saving.
        whole = findViewById<View>(R.id.whole) as LinearLayout
        val dm = DisplayMetrics()
        (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        whole.layoutParams = LinearLayout.LayoutParams(width, height)
        whole.setOnClickListener { finish() }
    }

    override fun onClick(v: View) {

        if (v === txtExpenseDate) {
            // The picker starts on today's day but is clamped to the StartDate..EndDate range
            // below.
            val dialog = DatePickerDialog.newInstance(this@Activity_AddExpense, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH))
            dialog.setTitle("Schedule Date")
            dialog.accentColor = resources.getColor(R.color.highlight_new_bg_color)
            dialog.setVersion(DatePickerDialog.Version.VERSION_2)
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.isCancelable = true
            val min_cal = Calendar.getInstance()
            val millisec_min = utils.convert_millisec(StartDate)
            min_cal.timeInMillis = millisec_min

            val max_cal = Calendar.getInstance()
            val millisec_max = utils.convert_millisec(EndDate)
            max_cal.timeInMillis = millisec_max

            dialog.setMinDate(min_cal)
            dialog.setMaxDate(max_cal)
            dialog.show(supportFragmentManager, "Datepickerdialog")
        } else if (v === txtExpenseSave) {
            // The only check is that the cost field is not empty. The three trimmed strings become
            // params[0], params[1] and params[2] of the task: amount, odometer, volume.
            if (edtExpenseCost!!.text.length > 0) {
                if (mUserBitmap == null) {
                    async_expense = AddExpenseTask().execute(edtExpenseCost!!.text.toString().trim { it <= ' ' }, edt_mileage_cost!!.text.toString().trim { it <= ' ' }, edt_mileage_cost1!!.text.toString().trim { it <= ' ' })

                } else {
                    async_expense = AddExpenseTask().execute(edtExpenseCost!!.text.toString().trim { it <= ' ' }, edt_mileage_cost!!.text.toString().trim { it <= ' ' }, edt_mileage_cost1!!.text.toString().trim { it <= ' ' })

                }

            } else {
                Toast.makeText(applicationContext, resources.getString(R.string.tst_Please_add_your_expense), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds datetimevalue from the picked day. It starts from a fresh Calendar, so the time part
     * is the current wall-clock time at the moment of picking.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)

        val milliSeconds = cal.timeInMillis
        datetimevalue = formatdatetime.format(Date(milliSeconds))
        Log.d("tag", "selected time in add expanse :" + datetimevalue + " == " + StartDate + " & " + EndDate)

        // StartDate and EndDate must contain a space that separates the date from the time, or
        // indexing [1] below throws.
        val yourDateYYYYMMDD = datetimevalue!!.split(" ")[0]
        val startdate = StartDate!!.split(" ")
        val enddate = EndDate!!.split(" ")

        // keep the time of day of the range bounds when the picked day is one of them
        if (yourDateYYYYMMDD == startdate[0]) {
            // Example: with StartDate "D 08:30:00", picking day D gives "D 08:30:00" instead of
            // the current time.
            datetimevalue = yourDateYYYYMMDD + " " + startdate[1]
        }
        // Checked after the start bound, so when both bounds fall on the same day the end time
        // wins.
        if (yourDateYYYYMMDD == enddate[0]) {
            datetimevalue = yourDateYYYYMMDD + " " + enddate[1]
        }

        // The label is built from the picked calendar day, which is the same day as the adjusted
        // datetimevalue.
        sdate = format.format(Date(cal.timeInMillis))
        txtExpenseDate!!.text = " " + sdate
    }

    /**
     * Does all network work off the main thread: first the optional image upload, then the expense
     * post. It returns true only when the server answers with success "Y".
     */
    private inner class AddExpenseTask : AsyncTask<String, Void, Boolean>() {

        /**
         * Parallel lists: the value at each index belongs to the key at the same index, so keys
         * and values must be added in pairs.
         */
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var amt: String? = ""
        internal var milege: String? = ""
        var image: Bitmap? = null

        private var mProgressHUD = ProgressHUD(this@Activity_AddExpense)

        override fun onPreExecute() {
            mProgressHUD.show(this@Activity_AddExpense, "Loading...", true, true)
            // The progress overlay cannot be cancelled, so the user waits until onPostExecute
            // dismisses it.
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {

                keys.add("DriverId")
                values.add("" + settings!!.getString(utils.DRIVERID, ""))


                // A JPEG at quality 100 of the cropped bitmap is uploaded first. The URL it
                // returns, or an empty string, is sent as Imageurl.
                if (mUserBitmap != null) {

                    image = mUserBitmap
                    val stream = ByteArrayOutputStream()
                    image!!.compress(Bitmap.CompressFormat.JPEG, 100, stream)
                    val image_byte = stream.toByteArray()
                    utils.Logcats("taG", "access key for ")
                    val path = uploadImageToAWS(mFileTemp!!.path, speedometerImageUrl, image_byte)

                    keys.add("Imageurl")
                    values.add(path)
                } else {
                    keys.add("Imageurl")
                    values.add("")
                }

                amt = params[0]
                keys.add("UserToken")
                values.add("" + UserToken)
                keys.add("AmberAuthToken")
                values.add("" + AccessToken)
                keys.add("Vin")
                values.add("" + VinNumber)
                keys.add("Date")
                values.add("" + datetimevalue)
                keys.add("Amount")
                values.add("" + amt)
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("OdometerMileage")
                values.add(params[1])
                keys.add("Quantity")
                values.add(params[2])
                milege = params[2]
                // Any exception, a null response or a success value other than "Y" makes the task
                // return false.
                val pdh = PostDataHelper(keys, values, applicationContext)
                val strResponse = pdh.postDataNew(utils.CAR_ADDFUELEXPENSE.trim { it <= ' ' })
                if (strResponse != null) {
                    val jObject = JSONObject(strResponse)

                    if (utils.hasStringForKey(jObject, "success") == "Y") {
                        val editor = settings!!.edit()
                        // Stores the odometer string and the volume string under these two
                        // preference keys.
                        editor.putString(utils.SP_CAR_FUELCOST, params[1])
                        editor.putString(utils.SP_CAR_MILEAGE, params[2])
                        editor.commit()
                        return true
                    }

                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        /**
         * On false the overlay is dismissed and the activity stays open with no message. On true
         * the amount and date are saved, and the caller gets RESULT_OK with an empty intent.
         */
        override fun onPostExecute(result: Boolean?) {
            mProgressHUD.dialogcancel()
            if (result!!) {
                val editor = settings!!.edit()
                editor.putString(utils.SP_CAR_FUELLOGAMOUNT, amt)
                editor.putString(utils.SP_CAR_FUELLOGDATE, datetimevalue)
                editor.commit()
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finish()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        if (async_expense != null) {
            // cancel(true) interrupts the background thread. A cancelled AsyncTask calls
            // onCancelled rather than onPostExecute, so no result is set after the activity is
            // gone.
            if (async_expense!!.status == AsyncTask.Status.RUNNING) {
                async_expense!!.cancel(true)
            }
        }

        if (Image_upload != null) {
            if (Image_upload!!.status == AsyncTask.Status.RUNNING) {
                Image_upload!!.cancel(true)
            }
        }


    }

    /**
     * Offers a shortcut to this app's details page in system settings, where permissions can be
     * turned on by hand.
     */
    fun displayNeverAskAgainDialog(msg: String) {
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
        builder.setTitle("Permission Alert")
        builder.setMessage("We need to access your " + msg
                + " for performing necessary actions for this feature. \n\nPlease enable these permissions through your app settings > Permissions > Enable permission")
        builder.setPositiveButton("Permit Manually") { dialog, which ->
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
            dialog.dismiss()
        }
        builder.show()
    }

    /**
     * Symmetric AES in CBC mode with PKCS5 padding. Text is encrypted to Base64 without line
     * breaks and decrypted back to UTF-8. The key string's byte length must be a valid AES key
     * size (16, 24 or 32), and the IV must be 16 bytes, otherwise cipher.init throws.
     */
    object AESCrypt {

        private var ALGORITHM = "AES/CBC/NoPadding"

        @Throws(Exception::class)
        fun encrypt(text: String, iv: String, aesKey: String): String {
            val key = generateKey(aesKey)
            val ivParameterSpec = IvParameterSpec(iv.toByteArray())
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec)
            val encryptedValue64 = Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
            return encryptedValue64
        }

        @Throws(Exception::class)
        fun decrypt(text: String, iv: String, aesKey: String): String {
            val key = generateKey(aesKey)
            val ivParameterSpec = IvParameterSpec(iv.toByteArray())
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec)
            val decryptedByteValue = cipher.doFinal(Base64.decode(text, Base64.NO_WRAP))
            val decryptedValue = decryptedByteValue.toString(Charsets.UTF_8)
            return decryptedValue
        }

        private fun String(bytes: ByteArray, charset: String): String {
            return toString()
        }

        @Throws(Exception::class)
        private fun generateKey(aesKey: String): Key {
            return SecretKeySpec(aesKey.toByteArray(), ALGORITHM)

        }
    }

    /**
     * Handles only FILE_PERMISSION_REQUEST_CODE. After a grant it asks again if the camera is
     * still missing; a denial leads to the settings dialog. Neither path resumes the picture or
     * gallery action, so the user has to tap the image again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == FILE_PERMISSION_REQUEST_CODE) {
            if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            FILE_PERMISSION_REQUEST_CODE
                    )
                }

            } else {
                displayNeverAskAgainDialog("Camera & File")
            }
        }
    }

    /**
     * Builds the chooser dialog once and keeps it in dialog. Item 0 starts the camera and item 1
     * the gallery, and both require the CAMERA permission first.
     */
    private fun captureImageInitialization() {

        /**
         * a selector dialog to display two image source options, from camera
         * ‘Take from camera’ and from existing gallery ‘Select from gallery’
         */
        val items = arrayOf("Take from camera", "Select from gallery")

        val adapter = ArrayAdapter(this, android.R.layout.select_dialog_item, items)

        val builder = AlertDialog.Builder(this)

        builder.setTitle("Select Image")
        builder.setAdapter(adapter) { dialog, item ->
            if (item == 0) {
                // pick from
                // camera
                if (ContextCompat.checkSelfPermission(this@Activity_AddExpense, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@Activity_AddExpense, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
                } else {
                    takePicture()
                }

            } else {
                if (ContextCompat.checkSelfPermission(this@Activity_AddExpense, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this@Activity_AddExpense, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), FILE_PERMISSION_REQUEST_CODE)
                } else {
                    // pick from file
                    openGallery()
                }
            }
        }

        dialog = builder.create()

    }

    /**
     * The picked image comes back in onActivityResult under REQUEST_CODE_GALLERY.
     */
    private fun openGallery() {

        val pickPhoto = Intent(Intent.ACTION_PICK)
        pickPhoto.type = "image/*"
        startActivityForResult(pickPhoto, REQUEST_CODE_GALLERY)


    }

    /**
     * After cropping, onActivityResult decodes mFileTemp itself, so the cropped image is read back
     * from the same path passed here. The aspect ratio is 40:30, which is 4:3.
     */
    private fun startCropImage() {

        val intent = Intent(this, CropImage::class.java)
        intent.putExtra(CropImage.IMAGE_PATH, mFileTemp!!.getPath())
        intent.putExtra(CropImage.SCALE, true)

        intent.putExtra(CropImage.ASPECT_X, 40)
        intent.putExtra(CropImage.ASPECT_Y, 30)
        startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE)
    }


    /**
     * Without a cursor it falls back to the URI's own path; otherwise it returns the DATA column
     * of the first row.
     */
    private fun getRealPathFromURI(contentUri: Uri): String? {
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        if (cursor == null) {
            return contentUri.path
        } else {
            cursor!!.moveToFirst()
            val idx = cursor!!.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            return cursor!!.getString(idx)
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into mFileTemp, asks the media scanner to index
     * it, and returns the absolute path, or an empty string on an IOException.
     */
    fun saveImage(myBitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        myBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes)

        try {
            val f = FileOutputStream(mFileTemp)
            f.write(bytes.toByteArray())
            MediaScannerConnection.scanFile(this,
                    arrayOf<String>(mFileTemp!!.getPath()),
                    arrayOf("image/jpeg"), null)
            f.close()

            utils.Logcats("TAG", "File Saved::--->" + mFileTemp!!.getAbsolutePath())

            return mFileTemp!!.getAbsolutePath()
        } catch (e1: IOException) {
            e1.printStackTrace()
        }

        return ""
    }

    /**
     * A cancelled or failed result of any request returns early.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == REQUEST_CODE_GALLERY) {

            try {
                val uri = data!!.data

                try {
                    // The crop screen opens even when saving failed, because startCropImage sits
                    // outside the inner try.
                    val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri)

                    saveImage(bitmap)
                    Toast.makeText(this, "Image Saved!", Toast.LENGTH_SHORT).show()

                } catch (e: IOException) {
                    e.printStackTrace()
                    Toast.makeText(this, "Failed!", Toast.LENGTH_SHORT).show()
                }

                startCropImage()
            } catch (e: Exception) {
            }

        } else if (requestCode == REQUEST_CODE_TAKE_PICTURE) {

            val extras = data!!.extras
            // Without an output URI, the camera app returns only a small thumbnail in the "data"
            // extra.
            val bitmap = extras!!.get("data") as Bitmap

            if (bitmap == null) {
                return
            }
            val h = bitmap!!.height.toDouble()
            val w = bitmap!!.width.toDouble()
            val neww = 512
            // The thumbnail is scaled to a width of 512, keeping its proportions: 160x120 becomes
            // 512 by 120*(512/160)=384.
            val newh = (h * (neww / w)).toInt()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, neww, newh, true)

            val path = getAlbumStorageDir(applicationContext, "Amber").absolutePath
            // From here on, mFileTemp points into the app's external pictures folder, so the crop,
            // decoding and upload steps read from there.
            mFileTemp = File("$path/$TEMP_PHOTO_FILE_NAME")
            try {
                val out = FileOutputStream(mFileTemp)
                scaledBitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                out.flush()
                out.close()

                startCropImage()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {

            val path = data!!.getStringExtra(CropImage.IMAGE_PATH)
            CropImageURI = Uri.parse(path)
            if (path == null) {
                return
            }

            mUserBitmap = BitmapFactory.decodeFile(mFileTemp!!.getPath())

            img_crop.setImageBitmap(null)
            img_crop.setImageBitmap(mUserBitmap)
            // rand_int falls in 65..79. The name takes the form Speedometer_<DriverId>_<epoch
            // millis>_<rand_int>.jpg.
            val rand_int = 65 + Random().nextInt(15)
            val cal = Calendar.getInstance()
            val millisecond = cal.time.time
            speedometerImageUrl = "Speedometer_" + DriverId + "_" + millisecond + "_" + rand_int + ".jpg"
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * mkdirs returns false when the folder already exists; the File is returned either way.
     */
    fun getAlbumStorageDir(context: Context, albumName: String): File {
        val file = File(context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES), albumName)
        if (!file.mkdirs()) {

            file.mkdirs()
        }
        return file
    }

    private fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        try {
            // Permission requests made here use request code 0, which onRequestPermissionsResult
            // does not handle. With no camera app installed, the exception is swallowed and
            // nothing happens.
            if (ContextCompat.checkSelfPermission(this@Activity_AddExpense, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@Activity_AddExpense, arrayOf<String>(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            } else {
                startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE)
            }
        } catch (e: ActivityNotFoundException) {
        }
    }

    /**
     * A blocking HTTP call, so it must run off the main thread; here it runs from doInBackground.
     * It returns the server's ImageUrl on success, otherwise an empty string, and network or JSON
     * exceptions pass up to the caller.
     */
    private fun uploadImageToAWS(selectedImagePath: String?, filename: String, data: ByteArray): String {
        if (selectedImagePath == null) {
            Toast.makeText(this, "Could not find the filepath of the selected file", Toast.LENGTH_LONG).show()
            return ""
        } else {
            val reqEntity: MultipartEntityBuilder
            val bab = ByteArrayBody(data, filename)
            // The Android build of httpclient (cz.msebera): org.apache's clashes with the
            // platform's own org.apache.http.conn.ssl classes.
            val client = DefaultHttpClient()
            val
                    httpPost = HttpPost(utils.ADD_IMAGE)
            reqEntity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
            reqEntity.addPart("AmberAuthToken", StringBody(AccessToken!!))
            reqEntity.addPart("file", bab)
            reqEntity.addPart("DriverId", StringBody(DriverId!!))
            reqEntity.addPart("Platform", StringBody("Android"))
            reqEntity.addPart("DeviceId", StringBody(utils.getAndroidID(applicationContext)))


            // The offset is divided by 1000 with integer division, so 19800000 is sent as "19800".
            val deviceOffset = "" + utils.getDeviceOffset(applicationContext) / 1000
            reqEntity.addPart("DeviceOffset", StringBody(deviceOffset))
            val timeStamp = utils.getDeviceTimeStamp()
            reqEntity.addPart("CurrentTime", StringBody(timeStamp))

            reqEntity.addPart("DeviceTimezone", StringBody(utils.gettimezone(applicationContext)))
            reqEntity.addPart("Version", StringBody("1.0.0"))
            reqEntity.addPart("Appname", StringBody("AmberDriver"))
            httpPost.entity = reqEntity.build()
            val resHandler = BasicResponseHandler()
            // BasicResponseHandler throws for HTTP statuses of 300 and above, so error responses
            // surface as exceptions rather than as a body.
            val res = client.execute(httpPost, resHandler)
            if (res != null && !res.equals("", ignoreCase = true)) {
                utils.Logcats("tag", "image upload response:" + res)
                val jObject = JSONObject(res)
                if (utils.hasStringForKey(jObject, "success").equals("Y", ignoreCase = true)) {
                    return utils.hasStringForKey(jObject, "ImageUrl")
                }
            }
        }
        return ""

    }

    /**
     * The request codes tell apart the results that arrive in onActivityResult and
     * onRequestPermissionsResult.
     */
    companion object {

        val TEMP_PHOTO_FILE_NAME = "expense.jpg"
        val REQUEST_CODE_GALLERY = 0x1
        val REQUEST_CODE_TAKE_PICTURE = 0x2
        val REQUEST_CODE_CROP_IMAGE = 0x3
        private val FILE_PERMISSION_REQUEST_CODE = 1221
        private val CAMERA_CAPTURE = 1
        private val CROP_PIC = 2

        @Throws(IOException::class)
        fun copyStream(input: InputStream, output: OutputStream) {
            val buffer = ByteArray(1024)
            var bytesRead: Int
            bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                output.write(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
    }

}
