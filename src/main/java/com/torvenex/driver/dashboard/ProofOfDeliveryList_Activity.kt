/*
 * Shows the driver's proof-of-delivery records as a paged list that grows as the user scrolls.
 * onResume resets to page 1 and runs ProofListTask, which posts the driver id, page and limit,
 * turns the returned Items into string maps and appends them to prooflist, the list ProofAdapter
 * displays. The scroll listener calls getData once the last row is visible and TotalCount says
 * more remain, and getData advances mCurrentPage before starting the next task. mCurrentPage,
 * TotalCount, isLoadMore and prooflist are shared between the UI thread and the task. A one-time
 * help overlay, an AES string helper and a second page-counting scroll listener sit alongside.
 */
package com.torvenex.driver.dashboard

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Base64
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.adapter.ProofAdapter
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD

import java.security.Key

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

@Suppress("DEPRECATION", "UNREACHABLE_CODE")
class ProofOfDeliveryList_Activity : AppCompatActivity() {
    private var helpDialog: Dialog? = null
    private var mProgressHUD: ProgressHUD? = null
    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null
    /**
     * One-based page number sent as Page; the task reads it when it runs, so it must be set before
     * execute().
     */
    private var mCurrentPage = 1
    /**
     * Page size, sent as Limit and used by getData to work out how many rows the loaded pages
     * should hold.
     */
    private val mItemPerRow = 10
    val utils = AmberUtils()
    private var listView: ListView? = null
    private var noTxt: TextView? = null
    val mHandler = Handler()
    var adapter: ProofAdapter? = null
    /**
     * Server-side total from the reply's Count, written on the background thread; while it exceeds
     * prooflist.size, scrolling can request another page.
     */
    var TotalCount = 0
    /**
     * While true, scroll-triggered loads are blocked; doInBackground clears it when a page returns
     * items.
     */
    var isLoadMore = false
    /**
     * Backing list handed to ProofAdapter; it is cleared in onPreExecute and filled in
     * onPostExecute, both on the main thread.
     */
    val prooflist = ArrayList<HashMap<String, String>>()

    private var back: ImageView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar!!.hide()
        // The action bar is hidden but its title is still read for the custom header; both `!!`
        // throw if the theme has no action bar.
        val textTitle = supportActionBar!!.title
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)
        // The help overlay appears only while this flag is unset, and the flag is committed
        // synchronously as soon as the overlay is shown, so it appears at most once.
        if (!helpSettings!!.getBoolean(utils.helpflag_proof, false)) {
            helpDialog = Dialog(this@ProofOfDeliveryList_Activity, android.R.style.Theme_Translucent_NoTitleBar)
            val vi = layoutInflater
            val dialogView = vi.inflate(R.layout.helpscreen1, null)

            helpDialog!!.setContentView(dialogView)
            helpDialog!!.setCancelable(true)
            helpDialog!!.show()
            helpSettings!!.edit().putBoolean(utils.helpflag_proof, true).commit()

            val rlt_help = dialogView.findViewById<RelativeLayout>(R.id.rlt_help1)

            val img_banner = dialogView.findViewById<ImageView>(R.id.img_banner)

            img_banner.setBackgroundResource(R.drawable.helpscreen__proof)

            img_banner.setOnClickListener {
                helpDialog!!.dismiss()
            }

            rlt_help.setOnClickListener {
                helpDialog!!.dismiss()
            }
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // Lifts thread-policy checks, so disk or network calls on the main thread are not
            // reported.
            val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }
        setContentView(R.layout.activity_proof_list)

        val left_linear = findViewById<LinearLayout>(R.id.left_linear)
        val text_title = findViewById<TextView>(R.id.txt_header_title)
        val right_linear = findViewById<LinearLayout>(R.id.right_linear)
        back = findViewById<ImageView>(R.id.img_notification)
        left_linear.setOnClickListener {
            onBackPressed()
        }

        // Themed getDrawable needs API 21; older devices use the deprecated single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            back!!.setImageDrawable(resources.getDrawable(R.drawable.back))
        }

        text_title.text = textTitle!!.toString()

        left_linear.visibility = View.VISIBLE
        right_linear.visibility = View.INVISIBLE

        left_linear.setOnClickListener {
            onBackPressed()
        }

        val fab = findViewById<ImageView>(R.id.fab)
        listView = findViewById<ListView>(R.id.lst_rodslist)
        noTxt = findViewById<TextView>(R.id.noTxt)
        // Stays hidden until a load finishes with no rows at all.
        noTxt!!.visibility = View.INVISIBLE
        // Returning from Proof_Activity triggers onResume, which reloads the list from page 1.
        fab.setOnClickListener {
            val i = Intent(applicationContext, Proof_Activity::class.java)
            startActivity(i)
        }


        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            override fun onScroll(view: AbsListView, firstVisibleItem: Int,
                                  visibleItemCount: Int, totalItemCount: Int) {
                // Example: first visible row 5 with 5 rows shown out of 10 gives 10 == 10, so the
                // last row is on screen.
                val loadedItems = firstVisibleItem + visibleItemCount
                utils.Logcats("tag", "url scroll log:" + loadedItems + " == " + totalItemCount + " && " + (!isLoadMore) + " && " + firstVisibleItem + "!=0 &&" + TotalCount + " == " + prooflist.size)

                // Load the next page once the last row is visible and more items remain on the server
                if (loadedItems == totalItemCount && !isLoadMore && firstVisibleItem != 0 && TotalCount > prooflist.size) {
                    // Set before the delayed post so that the many onScroll callbacks fired during
                    // the 3500 ms wait do not queue further loads.
                    isLoadMore = true
                    val mProgressHUD = ProgressHUD(this@ProofOfDeliveryList_Activity)
                    mProgressHUD!!.show(this@ProofOfDeliveryList_Activity, "Loading...", true, true)
                    mProgressHUD.setCancelable(false)
                    // getData only starts the task; the notifyDataSetChanged here runs before the
                    // new rows arrive, and the task's onPostExecute notifies again when they do.
                    mHandler!!.postDelayed(Runnable {
                        getData()
                        adapter!!.notifyDataSetChanged()
                        isLoadMore = true
                        mProgressHUD.dialogcancel()
                    }, 3500)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // With no connection, only the alert is shown and the current list is left as it was.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this)
        } else {
            // Restarting at page 1 makes the task clear the list, so every resume reloads
            // from the first page.
            mCurrentPage = 1
            // execute() runs onPreExecute immediately on this thread, so the list is cleared
            // before the adapter below is created or notified. onPostExecute can only run after
            // this method returns, by which point the adapter it dereferences is set.
            ProofListTask().execute()

            if (adapter == null) {
                adapter = ProofAdapter(this@ProofOfDeliveryList_Activity, prooflist)
                listView!!.adapter = adapter
            } else {
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Example: 10 rows per page on page 2 gives sumcount 20; with 20 rows loaded and TotalCount 20
     * it only logs. Otherwise it moves to page 3 and starts a task.
     */
    fun getData() {
        val sumcount = (mItemPerRow) * mCurrentPage
        if (sumcount >= prooflist.size && TotalCount == prooflist.size) {
            utils.Logcats("tag", "proof of item per row:" + mItemPerRow + " multi page:" + mCurrentPage + " ==>" + prooflist.size +
                    "\n" + TotalCount + "==" + prooflist.size)
        } else {
            mCurrentPage += 1
            ProofListTask().execute()
        }
    }

    /**
     * An AsyncTask runs only once, so a new instance is created for every page; keys and values
     * are parallel lists filled in doInBackground.
     */
    private inner class ProofListTask internal constructor() : AsyncTask<String, Void, Boolean>() {
        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()

        /**
         * Own progress overlay, shown in onPreExecute and dismissed in onPostExecute, so it is
         * separate from the one the scroll listener shows.
         */
        var mProgressHUD: ProgressHUD = ProgressHUD(this@ProofOfDeliveryList_Activity)
        // The page's rows, added to the list on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            super.onPreExecute()
            // Page 1 replaces the list. Later pages append to it. onResume notifies the adapter
            // right after this.
            if (mCurrentPage == 1)
                prooflist.clear()

            mProgressHUD.show(this@ProofOfDeliveryList_Activity, "Loading...", true, false)
            mProgressHUD.setCancelable(false)
        }

        override fun onPostExecute(aBoolean: Boolean?) {
            super.onPostExecute(aBoolean)
            mProgressHUD.dialogcancel()
            // doInBackground returns true or false on every path, so the `!!` cannot see null.
            if (aBoolean!!) {
                prooflist.addAll(more)
                noTxt!!.visibility = View.GONE
                listView!!.visibility = View.VISIBLE
                adapter!!.notifyDataSetChanged()
            } else if (prooflist.size != 0) {
                // A later page failed: the loaded rows stay, and the next scroll asks for it again.
                mCurrentPage--
                isLoadMore = false
            } else {
                // No rows from any page: the empty-state text replaces the list.
                noTxt!!.visibility = View.VISIBLE
                listView!!.visibility = View.GONE
            }
        }

        override fun doInBackground(vararg params: String): Boolean? {
            try {
                keys.add("DriverId")
                // An empty string is sent when no driver id is stored.
                values.add(settings!!.getString(utils.DRIVERID, "").toString())

                keys.add("DriverId")
                values.add(settings!!.getString(utils.DRIVERID, "").toString())

                keys.add("Page")
                values.add("" + mCurrentPage)

                keys.add("Limit")
                values.add("" + mItemPerRow)

                val httpHelper = PostDataHelper(keys, values, this@ProofOfDeliveryList_Activity)
                // Strips leading and trailing spaces and control characters (everything at or
                // below ' ') from the configured URL.
                val posturl = utils.LIST_PROOF_DELIVERY.trim({ it <= ' ' })
                val response = httpHelper.postDataNew(posturl)
                if (response != null) {
                    val job = JSONObject(response)
                    if (utils.hasStringForKey(job, "success") == "Y") {
                        // A non-numeric Count throws NumberFormatException, which the catch below
                        // turns into a false result.
                        TotalCount = Integer.parseInt(utils.hasStringForKey(job, "Count"))
                        val jsonArray = utils.hasArrayForKey(job, "Items")
                        // An empty page leaves isLoadMore true, which stops further scroll loads.
                        if (jsonArray.length() != 0) {
                            isLoadMore = false
                        } else {
                            isLoadMore = true
                        }
                        for (i in 0..jsonArray.length() - 1) {
                            val map = HashMap<String, String>()
                            val jobjHeader = jsonArray.getJSONObject(i)

                            map.put("FirstName", utils.hasStringForKey(jobjHeader, "FirstName"))
                            map.put("LastName", utils.hasStringForKey(jobjHeader, "LastName"))
                            var ManualDeliveryDate = utils.hasJsonForKey(jobjHeader, "ManualDeliveryDate")
                            var DateCreated = utils.hasStringForKey(ManualDeliveryDate, "date");
                            // The text before the first dot is passed to the date formatter; split
                            // returns the whole string when there is no dot, so index 0 always
                            // exists.
                            var DateCreated_final = DateCreated.split(".")
                            var ManualDeliveryDate_final = utils.convertion_date_MMM(DateCreated_final[0])
                            map.put("DateCreated", ManualDeliveryDate_final)
                            map.put("ProofId", utils.hasStringForKey(jobjHeader, "ProofId"))
                            val url = utils.hasStringForKey(jobjHeader, "Chellan")
                            map.put("Chellan", url)
                            utils.Logcats("tag", "AWS IMAGE full url:" + url)
                            map.put("Signature", utils.hasStringForKey(jobjHeader, "Signature"))
                            map.put("Location", utils.hasStringForKey(jobjHeader, "Location"))
                            map.put("Latitude", utils.hasStringForKey(jobjHeader, "Latitude"))
                            map.put("Longitude", utils.hasStringForKey(jobjHeader, "Longitude"))

                            more.add(map)
                        }
                        // True whenever any rows exist, including earlier ones. For example, an
                        // empty page 3 after 20 loaded rows still returns true, and onPostExecute
                        // adds nothing.
                        if (prooflist.size + more.size == 0) {
                            return false
                        } else {
                            return true
                        }
                    } else {
                        // A reply without success Y also blocks further scroll loads, until
                        // onPostExecute arms them again for a later page.
                        isLoadMore = true
                        return false
                    }
                } else {
                    return false
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }
        }
    }

    /**
     * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding. The key and IV come
     * from the strings' UTF-8 bytes, and the ciphertext is carried as Base64 without line breaks.
     */
    object AESCrypt {

        private var ALGORITHM = "AES/CBC/NoPadding"

        @Throws(Exception::class)
        fun encrypt(value: String, IV: String, key: String): String {
            val generateKey = generateKey(key)
            val ivSpec = IvParameterSpec(IV.toByteArray())
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            // init throws unless the key bytes are 16, 24 or 32 long and the IV is 16 bytes.
            cipher.init(Cipher.ENCRYPT_MODE, generateKey, ivSpec)
            val encrypted = cipher.doFinal(value.toByteArray())
            return Base64.encodeToString(encrypted, Base64.NO_WRAP)
        }

        @Throws(Exception::class)
        fun decrypt(value: String, IV: String, key: String): String {
            val generateKey = generateKey(key)
            val ivSpec = IvParameterSpec(IV.toByteArray())
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, generateKey, ivSpec)
            // Expects the same Base64 flags, key and IV used by encrypt; a wrong key or corrupted
            // input usually fails padding checks and throws.
            val decrypted = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP))
            // This one-argument call resolves to Kotlin's String(ByteArray), which decodes the
            // bytes as UTF-8.
            return String(decrypted)
        }

        private fun String(bytes: ByteArray, charset: String): String {
            return this.toString()
        }

        @Throws(Exception::class)
        private fun generateKey(key: String): Key {
            return SecretKeySpec(key.toByteArray(), ALGORITHM)
        }
    }

    /**
     * Advances mCurrentPage once scrolling comes within myvisibleThreshold rows of the end; it
     * starts no task itself.
     */
    internal inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        private val myvisibleThreshold = 1
        private var myloading = true
        private var mystopOverLoading = 0

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            // Once a page has been counted, the scroll state no longer resets myloading, so it
            // stays true.
            if (mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myloading = true
                } else {
                    myloading = false
                }
            }
        }

        override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            if (totalItemCount > 0) {
                // Example: 10 rows, 5 visible, first visible 4: 10 - 5 = 5 <= 4 + 1. This adds one
                // page, sets myloading and bumps the counter, so later scrolling adds no more
                // pages.
                if (!myloading && totalItemCount - visibleItemCount <= firstVisibleItem + myvisibleThreshold) {
                    mystopOverLoading++
                    mCurrentPage = mCurrentPage + 1
                    myloading = true
                }
            }
        }
    }
}
