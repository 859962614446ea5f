/*
 * Shows one saved vehicle expense for viewing. onCreate reads the auth tokens, VIN and currency
 * code from shared preferences, then binds the views through findViews. It then fills the
 * odometer, quantity, amount and date fields from the launching intent's extras, loads the receipt
 * image with Picasso, and opens it full-screen when tapped. findViews must run before any view is
 * touched, because every view field is lateinit and would throw if read unassigned.
 */
package com.torvenex.driver.carinfo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.torvenex.driver.R
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.ProgressHUD
import com.squareup.picasso.Picasso
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Properties

class Activity_ViewExpense : Activity(), View.OnClickListener {
    private lateinit var settings: SharedPreferences
    private lateinit var mFileTemp: File
    private lateinit var logo: ImageView
    private lateinit var top: MyTextView
    internal lateinit var img_crop: ImageView
    private lateinit var below: MyTextView
    private lateinit var edtExpenseCost: EditText
    private lateinit var tv_sybol: TextView
    private lateinit var edt_mileage_cost: EditText
    private lateinit var edt_mileage_cost1: EditText
    internal var format: SimpleDateFormat = SimpleDateFormat("EEEE, MMM dd, yyyy")
    internal var formatdatetime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    internal var datetimevalue: String? = null
    internal var mYear: Int = 0
    internal var mMonth: Int = 0
    internal var mDay: Int = 0
    internal var mUserBitmap: Bitmap? = null
    internal var saveStatus = false
    private var image_url: String? = ""
    private var AccessToken: String? = null
    private var UserToken: String? = null
    private lateinit var txtExpenseDate: MyTextView
    private lateinit var txt_mileage1: MyTextView
    private val utils=AmberUtils()

    private var VinNumber: String? = null
    internal var sdate: String? = null

    private var picUri: Uri? = null

    private var async_expense: AsyncTask<String, Void, Boolean>? = null
    private var Image_upload: AsyncTask<String, Void, Boolean>? = null
    private var mProgressHUD: ProgressHUD? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_viewexpense)
        // Each token and the VIN default to an empty string when its key is absent, so these
        // fields hold "" rather than null after a fresh install.
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        AccessToken = settings.getString(utils.AMBERAUTHTOKEN, "")
        UserToken = settings.getString(utils.USERTOKEN, "")
        VinNumber = settings.getString(utils.VINNUMBER, "")
        findViews()


        // The temp photo path uses external storage when it is mounted and falls back to the app's
        // private filesDir otherwise; both use the same TEMP_PHOTO_FILE_NAME.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            mFileTemp = File(Environment.getExternalStorageDirectory(), Activity_ViewExpense.TEMP_PHOTO_FILE_NAME)
        } else {
            mFileTemp = File(filesDir, Activity_ViewExpense.TEMP_PHOTO_FILE_NAME)
        }

        // A missing extra shows " 0". A present one keeps the leading space as padding, so "1200"
        // displays as " 1200".
        if (intent.getStringExtra("OdometerMileage") != null) {
            edt_mileage_cost.setText(" " + intent.getStringExtra("OdometerMileage"))
        } else {
            edt_mileage_cost.setText(" 0")
        }

        if (intent.getStringExtra("Quantity") != null) {
            edt_mileage_cost1.setText(" " + intent.getStringExtra("Quantity"))
        } else {
            edt_mileage_cost1.setText(" 0")
        }
        // The Url extra must be present, because the !! throws NullPointerException if it is
        // absent. An empty Url leaves img_crop at its layout visibility and image_url at its ""
        // default.
        if (!intent.getStringExtra("Url")!!.toString().isEmpty()) {
            image_url = intent.getStringExtra("Url")
            img_crop.setVisibility(View.VISIBLE)
            Picasso.get()
                    .load(image_url)
                    .into(img_crop)
        }

        // Loading through Properties decodes escape sequences in the stored currency symbol
        val properties = Properties()
        try {
            properties.load(StringReader("key=" + settings.getString(utils.CURRENCYCODE, "")!!))
            if (intent.getStringExtra("Amount") != null) {
                edtExpenseCost.setText(properties.getProperty("key") + " " + intent.getStringExtra("Amount"))
            } else {
                edtExpenseCost.setText(properties.getProperty("key") + " 0")
            }

        } catch (e: IOException) {
            e.printStackTrace()
        }

        // With no Date extra, the date view keeps whatever text the layout gives it.
        if (intent.getStringExtra("Date") != null) {
            txtExpenseDate.setText(" " + intent.getStringExtra("Date"))
        }


        // The volume label takes its unit from getFuelUnit using the same preferences object.
        txt_mileage1.setText("Volume (" + utils.getFuelUnit(settings) + ")")



        // The tap forwards the current image_url, which is still "" when the Url extra was empty.
        img_crop.setOnClickListener {
            val intent=Intent(this@Activity_ViewExpense,FullImageActivity::class.java)
            intent.putExtra("Url",image_url)
            startActivity(intent)
        }


    }

    /**
     * Each cast throws ClassCastException if the layout declares a different view type for that
     * id.
     */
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

    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onClick(v: View) {

    }

    /**
     * The setters are private, so code outside this class can read these names and request codes
     * but not reassign them.
     */
    companion object {

        var TEMP_PHOTO_FILE_NAME = "expense.jpg"
            private set
        var REQUEST_CODE_GALLERY = 1
            private set
        var REQUEST_CODE_TAKE_PICTURE = 2
            private set
        var REQUEST_CODE_CROP_IMAGE = 3
            private set
        private val CAMERA_CAPTURE = 1
        private val CROP_PIC = 2
    }
}
