/*
 * Binds a list of vehicle records, each a map of strings, to reusable rows of the item_myvehicle
 * layout. getView caches each row's views in a ViewHolder stored as the row's tag and fills the
 * texts from the record's keys. The host activity's localClassName and the record's LiveTrackFlag
 * decide both what the row shows and what a tap on its mileage area does. A tap opens
 * FuelLog_Activity from CarList_Activity; elsewhere it opens TrackMap_Activity for trackable
 * vehicles with a subscription. The car picture is loaded with Picasso.
 */
package com.torvenex.driver.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.torvenex.driver.R
import com.torvenex.driver.TrackMap_Activity
import com.torvenex.driver.dashboard.FuelLog_Activity
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.squareup.picasso.Picasso

/**
 * The list is kept by reference, so the caller's later edits to it show here after
 * notifyDataSetChanged.
 */
class Caradapter constructor(context: Context, toplist: ArrayList<HashMap<String, String>>, mInstance: Activity, settings: SharedPreferences) : BaseAdapter() {
    internal var context: Context
    internal var toplist: ArrayList<HashMap<String, String>>
    internal var mInflater: LayoutInflater
    internal var mInstance: Activity
    internal var settings: SharedPreferences
    private val utils = AmberUtils()
    /**
     * Created once and reused for every row's image load.
     */
    val trans = CropCircleTransformation()

    init {
        this.context = context
        this.toplist = toplist
        this.mInstance = mInstance
        this.settings = settings
        mInflater = LayoutInflater.from(context)
    }

    override fun getCount(): Int {
        return toplist.size
    }

    override fun getItem(position: Int): Any {
        return toplist.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The id is just the position, so it does not follow a record when the list is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convert: View? = convertView
        val holder: ViewHolder
        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // through the tag.
        if (convert == null) {
            convert = mInflater.inflate(R.layout.item_myvehicle, null)
            holder = ViewHolder()
            holder.txt_alerts_title = convert.findViewById<TextView>(R.id.txt_alerts_title)
            holder.txt_alerts_time = convert.findViewById<TextView>(R.id.txt_alerts_time)
            holder.txt_alerts_endtime = convert.findViewById<TextView>(R.id.txt_alerts_endtime)
            holder.img_alerts_logo = convert.findViewById<ImageView>(R.id.img_alerts_logo)
            holder.txt_alerts_car = convert.findViewById<TextView>(R.id.txt_alerts_car)
            holder.txt_alerts_status = convert.findViewById<TextView>(R.id.txt_alerts_status)
            holder.txt_createtime = convert.findViewById<TextView>(R.id.txt_createtime)
            holder.layout = convert.findViewById<LinearLayout>(R.id.layout_mileage)
            holder.livetrack_linear = convert.findViewById<LinearLayout>(R.id.live_track_linear)
            convert.setTag(holder)
        } else {
            // Because rows are recycled, the values set below overwrite those left from an earlier
            // position.
            holder = convert.getTag() as ViewHolder
        }


        val scheduled = toplist[position]["Scheduledby"]
            utils.Logcats("tag","vehicle list size;"+toplist[position]["EndTime"])
        // Prefixing "" turns a missing key into the text "null", for example an absent EndTime
        // shows as "null", instead of failing.
        holder.txt_alerts_endtime!!.setText("" + toplist[position]["EndTime"])
        holder.txt_alerts_time!!.setText("" + toplist[position]["StartTime"])
        val date = toplist[position]["CreatedDate"]
        // A missing CreatedDate reaches the converter as the string "null".
        val time = utils.convertion_date_MMM("" + date)
        holder.txt_alerts_car!!.setText("" + Html.fromHtml(scheduled))
        holder.txt_createtime!!.setText(time)
        // Html.fromHtml renders any markup in the car name, as it does for Scheduledby above.
        holder.txt_alerts_title!!.setText(Html.fromHtml(toplist[position]["CarName"]))

        // localClassName is the class name relative to the app package, so moving or renaming
        // CarList_Activity would change this string and send rows to the other branches.
        if (mInstance.localClassName == "dashboard.CarList_Activity") {
            holder.txt_alerts_status!!.setVisibility(View.GONE)
            holder.livetrack_linear!!.setVisibility(View.GONE)
        } else if (toplist[position]["LiveTrackFlag"] == "Y") {
            holder.livetrack_linear!!.setVisibility(View.VISIBLE)
            holder.txt_alerts_status!!.setText("TRACK THE VEHICLE")
            holder.txt_alerts_status!!.setTextColor(context.resources.getColor(R.color.track_vehicle_color))
        } else
            holder.livetrack_linear!!.setVisibility(View.GONE)

        // A new listener is set on every bind, replacing the one from the row's earlier position,
        // and it captures this position.
        holder.layout!!.setOnClickListener(object : View.OnClickListener {


            override fun onClick(view: View) {

                // Same host check as in binding, so the tap matches what the row displays.
                if (mInstance.localClassName == "dashboard.CarList_Activity") {

                    val i = Intent(context, FuelLog_Activity::class.java)
                    // NEW_TASK is needed because the start goes through a Context that need not be
                    // an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    i.putExtra("Token", "" +toplist[position]["AmberAuthToken"])
                    i.putExtra("StartDate", "" +toplist[position]["StartTime"])
                    i.putExtra("EndDate", "" +toplist[position]["EndTime"])
                    context!!.startActivity(i)


                } else if (toplist[position]["LiveTrackFlag"] == "Y") {

                    // The subscription is checked only at tap time; an expired one still shows the
                    // track label.
                    if (toplist[position]["SubscriptionFlag"] == "Y") {
                        val editor = settings.edit()
                        editor.putString(utils.CARNAME, toplist[position]["CarName"])
                        // commit writes synchronously, so the car name is stored before
                        // TrackMap_Activity is started.
                        editor.commit()

                        val i = Intent(context, TrackMap_Activity::class.java)
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        i.putExtra("AmberToken", toplist[position]["AmberAuthToken"])
                        // The extra's key comes from a string resource; its value is a single
                        // space.
                        i.putExtra("" + context.resources.getString(R.string.str_LocationTime), " ")
                        context!!.startActivity(i)


                    } else {
                        Toast.makeText(context, "Sorry! This vehicle's subscription expired.\nPlease contact your fleet admin to renew it and get access.", Toast.LENGTH_SHORT).show()
                    }


                }


            }
        })

        val imgalert = toplist[position]["CarImage"]
        // Only an empty string takes this branch; a missing key is null and goes to the else
        // branch.
        if (imgalert != null && imgalert.length == 0) {
            Picasso.get()
                    .load("drawable://2131231004")
                    .error(R.drawable.profile)
                    .into(holder.img_alerts_logo)

        } else {


            // If building the request throws, a second load with the bundled drawable and a
            // different error image is made.
            try {
                Picasso.get()

                        .load(toplist[position]["CarImage"]).transform(trans)

                        .error(R.drawable.profile6)
                        .into(holder.img_alerts_logo)
            } catch (e: Exception) {
                Picasso.get()
                        .load("drawable://2131231004").transform(trans)

                        .error(R.drawable.profile2)
                        .into(holder.img_alerts_logo)


            }
        }

        // Non-null here: it was either inflated above or passed in.
        return convert


    }

    inner class ViewHolder {
        internal var txt_alerts_title: TextView? = null
        internal var txt_alerts_time: TextView? = null
        internal var txt_alerts_endtime: TextView? = null
        internal var img_alerts_logo: ImageView? = null
        internal var txt_alerts_car: TextView? = null
        internal var txt_alerts_status: TextView? = null
        internal var txt_createtime: TextView? = null
        internal var layout: LinearLayout? = null
        internal var livetrack_linear: LinearLayout? = null

    }



}
