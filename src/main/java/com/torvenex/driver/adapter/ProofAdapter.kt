/*
 * Shows proof-of-delivery records, each a string map in toplist, as list rows with a name, date,
 * location and an optional image loaded with Picasso. The image listener opens FullImageActivity
 * with the image URL. The delete-area listener asks for confirmation, and its YES button runs
 * deletePOD. deletePOD posts the proof id and driver id and reads a "success" flag from the reply.
 * On "Y" it slides the row out and only then removes the entry from toplist and refreshes the
 * adapter.
 */
package com.torvenex.driver.adapter

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.carinfo.FullImageActivity
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

/**
 * toplist is read by getView and shrunk by deletePOD. Rows use the keys ProofId, Location,
 * FirstName, LastName, DateCreated and Chellan.
 */
class ProofAdapter (internal var context: Context, internal var toplist: ArrayList<HashMap<String, String>>) :
    BaseAdapter() {
    internal var mInflater: LayoutInflater = LayoutInflater.from(context)
    val trans= CropCircleTransformation()
    private val utils = AmberUtils()
    /**
     * Opened once in init from utils.PreferenceName in private mode. The driver id is read from it
     * only when the delete area is clicked.
     */
    private val settings: SharedPreferences
    init {
        settings = context.getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
    }
    override fun getCount(): Int = toplist.size

    override fun getItem(position: Int): Any = toplist[position]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * Caches a row's child views so recycled rows can skip the findViewById lookups.
     */
    inner class ViewHolder {
        internal var txt_name: TextView? = null
        internal var txt_date:TextView? = null
        internal var txt_location:TextView? = null
        internal var del_linear:LinearLayout? = null
        internal var chellan_img: ImageView? = null
    }

    /**
     * Inflates a new row only when no convertView is given, and otherwise reuses the cached
     * holder. Both listeners are set again on every bind, so they capture the current position
     * rather than the one the recycled row last showed.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ProofAdapter.ViewHolder
        var root: View

        if (convertView == null) {
            root = this.mInflater.inflate(R.layout.item_proof_delivery, null)

            holder = ViewHolder()

            holder.txt_name = root.findViewById<View>(R.id.tv_name) as TextView
            holder.txt_date=root.findViewById<View>(R.id.tv_date)as TextView
            holder.txt_location=root.findViewById<View>(R.id.tv_location)as TextView
            holder.del_linear=root.findViewById<View>(R.id.linear_del)as LinearLayout
            holder.chellan_img =root.findViewById<View>(R.id.challan_img)as ImageView
            // The holder goes in the tag so the reuse branch below can get it back from
            // convertView.
            root!!.tag = holder
        } else {
          root = convertView
            holder = convertView!!.tag as ProofAdapter.ViewHolder
        }

        try {
            holder.del_linear!!.visibility=View.INVISIBLE
            holder.del_linear!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {

                    // The id is read at click time, so the value used is whatever is saved when
                    // the user taps, not when the row was bound.
                    val DRIVERID = settings.getString(utils.DRIVERID, "")
                    if (DRIVERID != null) {
                        // root is passed along so the background task can animate this exact row
                        // after a successful delete.
                        DeleteAlert(context,"" + toplist[position]["ProofId"],DRIVERID,root,position)
                    }

                }

            })

            holder.txt_location!!.setText(toplist[position]["Location"])
            val name = toplist[position]["FirstName"] + " " + toplist[position]["LastName"]
            holder.txt_name!!.setText(name)
            val date=toplist[position]["DateCreated"];
            holder.txt_date!!.setText(date)
            // Only an empty string hides the image. For example, "" gives GONE, while a URL, or a
            // missing key that yields null, takes the Picasso branch.
            if (toplist[position]["Chellan"]!=null&&toplist[position]["Chellan"]!!.length==0){
                holder.chellan_img!!.visibility=View.GONE
            }else{
                Picasso.get().load(toplist[position]["Chellan"]).into(holder.chellan_img)
                holder.chellan_img!!.visibility=View.VISIBLE
            }
            holder.chellan_img!!.setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    // Uses the same empty-string test as the binding above, so a hidden image
                    // never opens the viewer.
                    if (toplist[position]["Chellan"]!=null&&
                        toplist[position]["Chellan"]!!.length==0){
                        return
                    }
                    val intent=Intent(context,FullImageActivity::class.java)
                    intent.putExtra("Url",toplist[position]["Chellan"])
                    context.startActivity(intent)
                }

            })



        } catch (ignored: Exception) {
        }

        return root
    }
    /**
     * Reuses the dialog_message layout and relabels its title, text and buttons. NO only closes
     * the dialog. YES closes it first and then starts the delete task for this id and position.
     */
    fun DeleteAlert(context: Context, id:String,driverId:String,finalConvert: View,position: Int) {
        val dialog = Dialog(context)
        dialog.setContentView(R.layout.dialog_message)
        val tvContent:TextView =  dialog.findViewById(R.id.ed_content)as TextView
       val tvTitle:TextView = dialog.findViewById(R.id.title) as TextView
        tvTitle.text="Delete Alert"
        tvContent.text="Are you sure you want to delete this receipt?"
       val btnCancel: Button =dialog.findViewById(R.id.btn_cancel) as Button
       val btnSubmit: Button = dialog.findViewById(R.id.btn_submit) as Button
        btnSubmit.text="YES"
        btnCancel.text="NO"
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        btnSubmit.setOnClickListener {
            dialog.dismiss()
            deletePOD(id,driverId,finalConvert,position).execute()
        }
        // Makes the window background transparent so only the layout's own drawing is visible.
        dialog.getWindow()!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

    }

    /**
     * An inner class, so it can reach context, utils, toplist and notifyDataSetChanged of the
     * adapter that created it.
     */
    private inner class  deletePOD(proofId:String,driverId: String,sel_View:View,pos:Int):AsyncTask<String, Void,Boolean>(){
        private val mProgressHUD=ProgressHUD(context)
        internal var proofId:String=proofId
        internal var driverId:String=driverId
        internal var sel_View:View=sel_View
        internal var pos:Int=pos
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressHUD.show(context, "Loading...", true, true)
            // Non-cancelable, so the user cannot dismiss the progress indicator while the request
            // is running.
            mProgressHUD.setCancelable(false)
        }

        override fun doInBackground(vararg voids: String?): Boolean {
            val list = ArrayList<String>()
            val list_data = ArrayList<String>()
            var res: Boolean=false
            try {
                // The two lists are parallel, with names and values paired by index: ProofId then
                // DriverId.
                list.add("ProofId")
                list_data.add(proofId)
                list.add("DriverId")
                list_data.add(driverId)

                val post = PostDataHelper(list, list_data, context)
                val input = utils.DELETE_PROOF_DELIVERY.trim()

                val response: String? = post.postDataNew(input)
                utils.Logcats("response", response!!)

                val jobj = JSONObject(response)
                val success: String? = utils.hasStringForKey(jobj, "success")

                // The comparison ignores case, so "y" also counts as success. A missing or null
                // flag compares as false, and res stays false.
                if (success.equals("Y", ignoreCase = true)) {
                    res = true
                }

            } catch (e: JSONException) {
                res = false
                e.printStackTrace()

            }


            return res
        }

        override fun onPostExecute(resp: Boolean?) {
            if (mProgressHUD.isShowing()) {
                mProgressHUD.dialogcancel()
            }
            // Removal waits for onAnimationEnd, so the row finishes sliding out before the list
            // shrinks.
            if (resp!!) {
                val animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right)
                sel_View.startAnimation(animation)

                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {

                    }
                    override fun onAnimationEnd(animation: Animation) {
                        // pos is the position captured when the dialog was opened. The size check
                        // only guards against an empty list.
                        if (toplist.size > 0) {
                            toplist.removeAt(pos)
                            notifyDataSetChanged()
                        }
                    }

                    override fun onAnimationRepeat(animation: Animation) {

                    }
                })
            }
        }

    }
}
