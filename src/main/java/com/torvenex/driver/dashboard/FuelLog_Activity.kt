package com.torvenex.driver.dashboard

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.torvenex.driver.R
import com.torvenex.driver.carinfo.Activity_AddExpense
import com.torvenex.driver.sub.AmberUtils
import com.torvenex.driver.sub.CropCircleTransformation
import com.torvenex.driver.utils.MyTextView
import com.torvenex.driver.utils.PostDataHelper
import com.torvenex.driver.utils.ProgressHUD
import com.squareup.picasso.Picasso

import java.io.IOException
import java.io.StringReader
import java.security.Key
import java.util.Date
import java.util.Properties

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONException
import org.json.JSONObject

class FuelLog_Activity : AppCompatActivity() {
    internal lateinit var back: ImageView
    internal lateinit var txt_save: MyTextView
    internal lateinit var txt_edit: MyTextView
    internal lateinit var filter: ImageView
    internal lateinit var noTxt: MyTextView
    internal lateinit var listAdapter: ExpandableListAdapter
    internal lateinit var expListView: ExpandableListView
    internal lateinit var Listscrollclass: FeaturedListScrollClass
    internal lateinit var bottom: LinearLayout
    internal lateinit var layout_overflow: LinearLayout
    internal var listDataHeader: ArrayList<HashMap<String, String>> = ArrayList()
    internal var monthmap: HashMap<String, String> = HashMap()
    internal var listChildData: HashMap<String, ArrayList<HashMap<String, String>>> = HashMap()
    internal var submonthmap: HashMap<String, String> = HashMap()
    private var AccessToken: String? = ""
    internal var refreshsts = false
    internal var noMoreList: Boolean = false
    internal var fuel_log: AsyncTask<String, Void, Boolean>? = null

    private var settings: SharedPreferences? = null
    private var helpSettings: SharedPreferences? = null
    private var VinNumber: String? = ""
    private var currencyCode: String? = ""
    private var DriverId: String? = ""
    private var FleetId: String? = ""
    private var Userid: String? = ""
    private var lastExpandedGroupPosition: Int = 1
    private val ADD_EXPENSE: Int = 99

    internal var page: Int = 1
    internal var LIST_LIMIT: Int = 15

    internal var StartDate: String? = ""
    internal var EndDate: String? = ""

    val utils = AmberUtils()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The action bar title is read before hiding the bar so it can be reused as the custom
        // header text.
        val title = supportActionBar?.title
        supportActionBar?.hide()
        setContentView(R.layout.activity_fuellog)
        val left_linear = findViewById<LinearLayout>(R.id.left_linear)
        filter = findViewById(R.id.img_logout)
        back = findViewById(R.id.img_notification)
        val txt_header_title = findViewById<TextView>(R.id.txt_header_title)
        val right_linear = findViewById<LinearLayout>(R.id.right_linear)
        txt_header_title.text = title?.toString()
        // The whole right area forwards its tap to the overflow icon.
        right_linear.setOnClickListener { filter.performClick() }
        // The theme-aware getDrawable overload exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            filter.setImageDrawable(resources.getDrawable(R.drawable.menu_dot, applicationContext.theme))
            back.setImageDrawable(resources.getDrawable(R.drawable.back, applicationContext.theme))
        } else {
            filter.setImageDrawable(resources.getDrawable(R.drawable.menu_dot))
            back.setImageDrawable(resources.getDrawable(R.drawable.back))
        }
        left_linear.visibility = View.VISIBLE
        right_linear.visibility = View.VISIBLE
        left_linear.setOnClickListener{
            onBackPressed()
        }

        val bundle = intent.extras
        // The caller must pass extras with Token, StartDate and EndDate. A missing bundle,
        // StartDate or EndDate throws at the !! checks below.
        AccessToken = bundle!!.getString("Token")
        StartDate = bundle.getString("StartDate")

        // Line breaks in the range text are sent as commas, for example "a\nb" becomes "a,b".
        if(StartDate?.contains("\n")!!){
            StartDate = StartDate!!.replace("\n",",")
        }

        EndDate = bundle.getString("EndDate")

        if(EndDate?.contains("\n")!!){
            EndDate = EndDate!!.replace("\n",",")
        }

        utils.Logcats("tag", "Fuel log activity:" + StartDate + " & " + EndDate)


        txt_save = findViewById(R.id.txt_add_fuellog)
        expListView = findViewById(R.id.explist)
        bottom = findViewById(R.id.bottom_fuellist)
        layout_overflow = findViewById(R.id.layout_overflow)
        txt_edit = findViewById(R.id.txt_edit_fuellog) // Delete Title for Complete list

        noTxt = findViewById(R.id.noTxt)
        noTxt.visibility = View.GONE
        settings = getSharedPreferences(utils.PreferenceName, Context.MODE_PRIVATE)
        helpSettings = getSharedPreferences(utils.HelpPreferenceName, Context.MODE_PRIVATE)

        // The help screen flag is committed as soon as the dialog is shown. However the dialog is
        // closed, it is not shown again. commit writes synchronously.
        if (!helpSettings!!.getBoolean(utils.helpflag_fuel, false)) {
            var helpdialog:Dialog? = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            val helpview: View
            helpview = layoutInflater.inflate(R.layout.helpscreen1, null)
            helpdialog!!.setContentView(helpview)

            helpdialog!!.setCancelable(true)
            helpdialog!!.show()
            /* Help screen is shown only once */
            helpSettings!!.edit().putBoolean(utils.helpflag_fuel, true).commit()
            val rlt_help1 = helpview.findViewById<View>(R.id.rlt_help1) as RelativeLayout
            val img_banner = helpview.findViewById<View>(R.id.img_banner) as ImageView
            img_banner.setBackgroundResource(R.drawable.helpscreen_fuellog)
            img_banner.setOnClickListener {
                helpdialog!!.dismiss()
                helpdialog = null
            }
            rlt_help1.setOnClickListener { arg0 ->
                helpdialog!!.dismiss()
                helpdialog = null
            }
        }


        VinNumber = settings!!.getString(utils.VINNUMBER, "")
        DriverId = settings!!.getString(utils.DRIVERID, "")
        FleetId = settings!!.getString(utils.FLEETID, "")
        Userid = settings!!.getString(utils.UserID, "")

        Listscrollclass = FeaturedListScrollClass()
        // Setting the scroll listener for the ExpandableListView
        expListView.setOnScrollListener(Listscrollclass)
        listAdapter = ExpandableListAdapter(this, listDataHeader, listChildData)
        // Without a connection only the alert is shown, and the list stays empty until a later
        // reload.
        if (!utils.isDataConnected(applicationContext)) {
            utils.InternetAlert(this)
        } else
            fuel_log = FuelLogTask().execute()

        // Setting click listener for the txt_save button
        txt_save.setOnClickListener {
            // Hiding the layout_overflow view
            layout_overflow.visibility = View.INVISIBLE

            // An open range ("In progress") gives the add screen the current time as its end,
            // formatted as yyyy-MM-dd HH:mm:ss.
            if (EndDate.equals("In progress")) {
                val intent = Intent(this, Activity_AddExpense::class.java)
                intent.putExtra("Token", AccessToken!!)
                intent.putExtra("StartDate", "" + utils.convertion_date_yyyy(StartDate))
                intent.putExtra(
                    "EndDate",
                    "" + DateFormat.format("yyyy-MM-dd HH:mm:ss", Date())
                )
                // Starting the activity for result, with the ADD_EXPENSE request code
                startActivityForResult(intent, ADD_EXPENSE)
            } else {
                val intent = Intent(this, Activity_AddExpense::class.java)
                intent.putExtra("Token", AccessToken!!)
                intent.putExtra(
                    "StartDate",
                    "" + utils.convertion_date_yyyy(StartDate)
                )
                intent.putExtra(
                    "EndDate",
                    "" + utils.convertion_date_yyyy(EndDate)
                )
                // Starting the activity for result, with the ADD_EXPENSE request code
                startActivityForResult(intent, ADD_EXPENSE)
            }


        }

        // Only one group stays expanded. Opening a group collapses the previous one, starting from
        // position 1.
        expListView.setOnGroupExpandListener { groupPosition ->
            // Collapse the last expanded group if it's not the same as the current group
            if (groupPosition != lastExpandedGroupPosition) {
                expListView.collapseGroup(lastExpandedGroupPosition)
            }
            // Update the last expanded group position
            lastExpandedGroupPosition = groupPosition
        }

        /**
         * Setting the on click listener for the child of the expandable list view.
         * It checks the fleet type and performs different actions
         * accordingly.
         *
         * @param expListView       The expandable list view
         * @param v                 The child view that was clicked
         * @param groupPosition     The position of the group containing the child view that was clicked
         * @param childPosition  The position of the child view within the group that was clicked
         *
         * @return                 A boolean indicating whether the click event has
         * been consumed by this callback or should be passed on to
         * other event handlers
         */
        expListView.setOnChildClickListener(
            /**
             * on child click listener for the expandable list view
             */
            ExpandableListView.OnChildClickListener { expListView, v, groupPosition, childPosition, _ ->
                // if delete status is true, ask to delete the selected item
                if (listAdapter.deleteStatus) {

                    // highlight the selected item
                    v.setBackgroundColor(Color.parseColor("#cccccc"))
                    listAdapter.deleteStatus = false
                    listAdapter.notifyDataSetChanged()

                    // get the id of the selected item
                    val getDef_ID =
                        "" + listAdapter.getChild(groupPosition, childPosition)["Id"]

                    // show alert to delete the selected item
                    DeleteAlert(
                        v,
                        getDef_ID,
                        groupPosition.toString(),
                        childPosition.toString()
                    )
                }
                // Returning false leaves the click unconsumed, so the list's default child
                // handling still runs.
                false
            })

        /**
         * on touch listener for the expandable list view
         */
        expListView.setOnTouchListener { v, event ->
            // check if the layout overflow is shown
            if (layout_overflow.isShown)
                layout_overflow.visibility = View.INVISIBLE
            // return false to propagate the touch event
            false
        }

        // The menu label reflects the current mode before the overflow opens: Cancel while delete
        // mode is on, otherwise Delete.
        filter.setOnClickListener {
            // check the delete status of the adapter
            if (listAdapter.deleteStatus)
                txt_edit.text = "Cancel"
            else
                txt_edit.text = "Delete"

            // check if the layout overflow is shown
            if (layout_overflow.isShown)
                layout_overflow.visibility = View.INVISIBLE
            else
                layout_overflow.visibility = View.VISIBLE
        }

        // This toggles delete mode. notifyDataSetChanged rebinds the rows so their close icons
        // appear or hide.
        txt_edit.setOnClickListener {
            // check the delete status of the adapter
            if (listAdapter.deleteStatus) {
                // set the delete status to false
                listAdapter.deleteStatus = false
                txt_edit.text = "Delete"
            } else {
                listAdapter.deleteStatus = true
                txt_edit.text = "Cancel"
            }

            listAdapter.notifyDataSetChanged()
            layout_overflow.visibility = View.INVISIBLE
        }
    }

    fun DeleteAlert(v: View, Id: String, groupPos: String, childPos: String) {
        // Check if the fleet type is "LIMITED": such a fleet gets the permission dialog, whichever way the delete came
        if (settings!!.getString(utils.FLEETTYPE, "")
                .equals("LIMITED")){
            utils.customdialog(settings!!, this)
            return
        }
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_message)
        val message = dialog.findViewById<TextView>(R.id.ed_content)
        val header = dialog.findViewById<TextView>(R.id.title)
        header.text = "Delete Alert"
        message.text = "Are you sure you want to delete?"
        val linear = dialog.findViewById<LinearLayout>(R.id.submit_linear)
        val btnDismissn = dialog.findViewById<Button>(R.id.btn_cancel)
        val butyes = dialog.findViewById<Button>(R.id.btn_submit)
        butyes.text = "YES"
        btnDismissn.text = "NO"
        btnDismissn.setOnClickListener { dialog.dismiss() }
        butyes.setOnClickListener {
            dialog.dismiss()
            RemoveRepairLogTask(v).execute(Id, groupPos, childPos)
        }
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Handles the result from Activity_AddExpense, reloads the list with the new information.
     */

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Handling the case where the result is OK and the request code is ADD_EXPENSE
        if (resultCode == Activity.RESULT_OK && requestCode == ADD_EXPENSE) {
            // Setting the refreshsts flag to true
            refreshsts = true
            // If the device is not connected to the internet, display an error message
            if (!utils.isDataConnected(applicationContext)) {
                utils.InternetAlert(this)
            } else {
                // If the device is connected to the internet, execute the FuelLogTask
                fuel_log = FuelLogTask().execute()
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // Checking if the fuel_log task is running
        if (fuel_log != null && fuel_log!!.status == AsyncTask.Status.RUNNING)
        // Cancelling the fuel_log task if it is running
            fuel_log!!.cancel(true)
    }

    // scroll listener for the FeaturedListScrollClass
    inner class FeaturedListScrollClass : AbsListView.OnScrollListener {

        private val myvisibleThreshold = 1
        private var mystopOverLoading = 0
        internal var myloading = true

        /**
         * Handle the scroll state change
         * @param view the ListView being scrolled
         * @param scrollState the current scroll state
         */
        public override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            // Before the first extra page, myloading follows the scroll state: false while the
            // list moves and true when idle, so loads fire only during a scroll. After the first
            // load, mystopOverLoading is above zero and only GetMoreFuelLogTask sets myloading.
            if (this.mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // list not moving
                    this.myloading = true
                } else {
                    // list moving
                    this.myloading = false
                }
            }
        }

        /**
         * Handle the scroll
         * @param view the ListView being scrolled
         * @param firstVisibleItem the index of the first visible item
         * @param visibleItemCount the number of visible items
         * @param totalItemCount the total number of items in the list
         */
        public override fun onScroll(
            view: AbsListView,
            firstVisibleItem: Int,
            visibleItemCount: Int,
            totalItemCount: Int
        ) {
            // make sure there are items
            if (totalItemCount > 0) {
                // the end of the list has been reached
                // make sure we were not already loading
                if (!this.myloading) {
                    // totalItemCount counts the flattened rows (group headers plus expanded
                    // children). With 20 rows and 8 visible, a load starts once firstVisibleItem
                    // reaches 11, since 20 - 8 <= 11 + 1.
                    if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + myvisibleThreshold)) {
                        // Load More Results
                        mystopOverLoading++
                        page++
                        // Execute the GetMoreFuelLogTask async task
                        fuel_log = GetMoreFuelLogTask().execute("")
                        // list is loading
                        myloading = true
                    }
                }
            }
        }
    }

    /**
     *Class that extends BaseExpandableListAdapter and is used to display the data in the ExpandableListView.
     *This class contains methods for creating and displaying the groups and children of the ExpandableListView.
     *It also contains methods for handling user interactions such as clicking on an item in the list.

     *The _listDataHeader is the list of groups in the ExpandableListView
     *The _listChildData is the data for each child in the ExpandableListView
     */
    inner class ExpandableListAdapter(
        private val _context: Context,
        private val _listDataHeader: List<HashMap<String, String>>,
        internal var _listChildData: HashMap<String, ArrayList<HashMap<String, String>>>) : BaseExpandableListAdapter() {

        internal var infalInflater: LayoutInflater
        val trans = CropCircleTransformation()
        internal var deleteStatus = false

        init {
            this.infalInflater =
                _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        /**
         * A method that returns the data for a child in the ExpandableListView
         * @param groupPosition the position of the group
         * @param childPosititon the position of the child
         * @return the data for the child
         */
        override fun getChild(groupPosition: Int, childPosititon: Int): HashMap<String, String> {
            // The child list is found through the group's MonthName. This relies on both load
            // tasks storing a list (possibly empty) for every header they add.
            return this._listChildData[getGroup(groupPosition)["MonthName"]]!!.get(childPosititon)
        }

        /**
         * A method that returns the id of a child in the ExpandableListView
         * @param groupPosition the position of the group
         * @param childPosition the position of the child
         * @return the id of the child
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            // Ids are plain positions, which matches hasStableIds returning false.
            return childPosition.toLong()
        }

        /**
         * A method that returns the view for a child in the ExpandableListView
         */
        override fun getChildView(
            groupPosition: Int, childPosition: Int, isLastChild: Boolean,
            convertView: View?, parent: ViewGroup
        ): View {

            val mchiledholder: ChildViewHolder
            val v: View
            if (convertView == null) {
                v = infalInflater.inflate(R.layout.item_fuellog, null)
                mchiledholder = ChildViewHolder()
                mchiledholder.txtListChild = v
                    .findViewById<View>(R.id.lblListItem) as MyTextView
                mchiledholder.lblListItemAmount = v
                    .findViewById<View>(R.id.lblListItemAmount) as MyTextView
                mchiledholder.viewListItemAmount = v
                    .findViewById<View>(R.id.viewListItemAmount)
                mchiledholder.img_close = v
                    .findViewById<View>(R.id.img_close) as ImageView
                mchiledholder.img_crop = v
                    .findViewById<View>(R.id.img_crop) as ImageView
                v.tag = mchiledholder
            } else {
                mchiledholder = convertView.tag as ChildViewHolder
                v = convertView
            }



            // Get the child's data
            val child = getChild(groupPosition, childPosition)

            // Extract the date and amount from the child's data
            val date = child["Date"].toString().trim { it <= ' ' }
            val Amount = child["Amount"].toString().trim { it <= ' ' }

            // Set the date and amount text views
            mchiledholder.txtListChild!!.text = date
            val properties = Properties()

            /* Setting Currency Code Start*/
            try {
                val code = settings!!.getString(utils.CURRENCYCODE, "")!!
                properties.load(StringReader("key=$code"))
                mchiledholder.lblListItemAmount!!.text = properties.getProperty("key") + " " + utils.getSepareteNumbers(Amount)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            /* Setting Currency Code End*/


            // If the child is the last item in its group, hide the divider view
            if (isLastChild)
                mchiledholder.viewListItemAmount!!.visibility = View.INVISIBLE
            else
            // Otherwise, show the divider view
                mchiledholder.viewListItemAmount!!.visibility = View.VISIBLE

            // If the delete status is true, show the close button
            if (deleteStatus)
                mchiledholder.img_close!!.visibility = View.VISIBLE
            else
            // Otherwise, hide the close button
                mchiledholder.img_close!!.visibility = View.INVISIBLE

            // If the child's image is not empty, load it into the image view; else clear the recycled row's picture
            if (child["Image"].toString().length != 0) {
                Picasso.get().load(child["Image"].toString())
                    .error(R.drawable.profile6)
                    .transform(trans)
                    .into(mchiledholder.img_crop)
            } else Picasso.get().load(null as String?).into(mchiledholder.img_crop)

            if (getChild(groupPosition, childPosition)["Image"] != "")
            // Set a click listener on the image view to preview the image
                mchiledholder.img_crop!!.setOnClickListener {
                    val imageDialog = Dialog(this@FuelLog_Activity, android.R.style.Theme_Translucent_NoTitleBar)
                    val preview = ImageView(this@FuelLog_Activity)
                    imageDialog.setContentView(preview)
                    Picasso.get().load(getChild(groupPosition, childPosition)["Image"].toString())
                        .error(R.drawable.profile6)
                        .into(preview)
                    preview.setOnClickListener { imageDialog.dismiss() }
                    imageDialog.show()
                }
            else mchiledholder.img_crop!!.setOnClickListener(null)

            // Set a click listener on the text view to delete the entry while in delete mode, else to view it
            mchiledholder.txtListChild!!.setOnClickListener {
                if (deleteStatus) {
                    v.setBackgroundColor(Color.parseColor("#cccccc"))
                    deleteStatus = false
                    notifyDataSetChanged()
                    DeleteAlert(v, "" + getChild(groupPosition, childPosition)["Id"],
                        groupPosition.toString(), childPosition.toString())
                } else ViewExpenseClickListener(this, this@FuelLog_Activity, groupPosition, childPosition).onClick(it)
            }

            // Set a click listener on the list item amount view to delete the entry while in delete mode, else to view it
            mchiledholder.lblListItemAmount!!.setOnClickListener {
                if (deleteStatus) {
                    v.setBackgroundColor(Color.parseColor("#cccccc"))
                    deleteStatus = false
                    notifyDataSetChanged()
                    DeleteAlert(v, "" + getChild(groupPosition, childPosition)["Id"],
                        groupPosition.toString(), childPosition.toString())
                } else ViewExpenseTapListener(this, this@FuelLog_Activity, groupPosition, childPosition).onClick(it)
            }

            return v
        }

        /**
         * Get the number of children for the specified group.
         *
         * @param groupPosition the position of the group
         *
         * @return the number of children
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            // Get the list of children for the specified group
            return this._listChildData[getGroup(groupPosition)["MonthName"]]!!.size
        }

        /**
         * Get the data for the specified group.
         *
         * @param groupPosition the position of the group
         *
         * @return the data for the specified group
         */
        override fun getGroup(groupPosition: Int): HashMap<String, String> {
            // Get the data for the specified group
            return this._listDataHeader[groupPosition]
        }

        /**
         * Get the number of groups
         *
         * @return the number of groups
         */
        override fun getGroupCount(): Int {
            // Return the number of groups
            return this._listDataHeader.size
        }

        /**
         * Get the view for the specified group
         *
         * @param groupPosition the position of the group
         * @param isExpanded whether the group is expanded or not
         * @param convertView the old view to reuse
         * @param parent the parent view group
         *
         * @return the view for the specified group
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val mgrpholder: GroupViewHolder
            val v: View
            // If the convert view is null, inflate the view and get the holder
            if (convertView == null) {
                v = infalInflater.inflate(R.layout.group_item_fuellist, null)
                mgrpholder = GroupViewHolder()
                mgrpholder.rlt_group = v.findViewById<View>(R.id.rlt_group) as RelativeLayout
                mgrpholder.lblListHeader = v
                    .findViewById<View>(R.id.lblListHeader) as MyTextView
                mgrpholder.lblListHeaderAmount = v
                    .findViewById<View>(R.id.lblListHeaderAmount) as MyTextView
                mgrpholder.imgheader = v
                    .findViewById<View>(R.id.imgListHeader) as ImageView
                v.tag = mgrpholder
            } else {
                mgrpholder = convertView.tag as GroupViewHolder
                v = convertView
            }


            // Get the group's data
            val headerTitle = getGroup(groupPosition)["MonthName"].toString().trim { it <= ' ' }
            val Total = getGroup(groupPosition)["Total"].toString().trim { it <= ' ' }


            val boldtypeFace =
                Typeface.createFromAsset(assets, "fonts/Roboto-Medium.ttf")
            val lighttypeFace =
                Typeface.createFromAsset(assets, "fonts/Roboto-Thin.ttf")

            // If the group is expanded, change the background and text color
            if (isExpanded) {

                val groupBackground = resources.getDrawable(R.drawable.carinfo_fuel_active)
                val groupColor = resources.getColor(R.color.trips_earlymorning)
                val mode = PorterDuff.Mode.MULTIPLY
                groupBackground.colorFilter = PorterDuffColorFilter(groupColor, mode)
                mgrpholder.rlt_group!!.background = groupBackground

                mgrpholder.lblListHeader!!.typeface = boldtypeFace
                mgrpholder.lblListHeaderAmount!!.typeface = boldtypeFace

                // Set color to highlighter.
                mgrpholder.lblListHeader!!.setTextColor(Color.parseColor("#FFFFFF"))
                mgrpholder.lblListHeaderAmount!!.setTextColor(Color
                    .parseColor("#FFFFFF"))
                mgrpholder.imgheader!!.setBackgroundResource(R.drawable.up_explist)
            } else {
                mgrpholder.lblListHeader!!.typeface = lighttypeFace
                mgrpholder.lblListHeaderAmount!!.typeface = lighttypeFace
                val groupBackground = resources.getDrawable(R.drawable.carinfo_fuel_unactive)
                val groupColor = resources.getColor(R.color.light_white)
                val mode = PorterDuff.Mode.MULTIPLY
                groupBackground.colorFilter = PorterDuffColorFilter(groupColor, mode)
                mgrpholder.rlt_group!!.background = groupBackground

                // Set color to normal.
                mgrpholder.lblListHeader!!.setTextColor(Color.parseColor("#000000"))
                mgrpholder.lblListHeaderAmount!!.setTextColor(Color
                    .parseColor("#000000"))

                // Set BackResource to normal.
                val arrowBackground = resources.getDrawable(R.drawable.down_explist)
                val arrowColor = resources.getColor(R.color.white)
                arrowBackground.colorFilter = PorterDuffColorFilter(arrowColor, mode)
                mgrpholder.imgheader!!.background = arrowBackground
            }

            // Set the group's title and total
            mgrpholder.lblListHeader!!.text = headerTitle
            val properties = Properties()
            try {
                val code = settings!!.getString(utils.CURRENCYCODE, "")!!
                // Same Properties decoding of the currency code as for child rows, applied to the
                // month total.
                properties.load(StringReader("key=$code"))
                mgrpholder.lblListHeaderAmount!!.text = properties
                    .getProperty("key") + " " +utils.getSepareteNumbers(Total)

            } catch (e: IOException) {
                e.printStackTrace()
            }

            return v
        }

        /**
         * A method that returns the IDs of a group
         * @param groupPosition the position of the group
         * @return the IDs of a group
         */
        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        /**
         * A method that returns a boolean indicating if the ids are stable
         * @return a boolean indicating if the ids are stable
         */
        override fun hasStableIds(): Boolean {
            return false
        }

        /**
         * A method that returns a boolean indicating if the child is selectable
         * @param groupPosition the position of the group
         * @param childPosition the position of the child
         * @return a boolean indicating if the child is selectable
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }

    inner class ChildViewHolder {
        internal var txtListChild: MyTextView? = null
        internal var lblListItemAmount: MyTextView? = null
        internal var viewListItemAmount: View? = null
        internal var img_crop: ImageView? = null
        internal var img_close: ImageView? = null
    }

    inner class GroupViewHolder {
        internal var lblListHeader: MyTextView? = null
        internal var lblListHeaderAmount: MyTextView? = null
        internal var imgheader: ImageView? = null
        internal var rlt_group: RelativeLayout? = null
    }

    inner class FuelLogTask : AsyncTask<String, Void, Boolean>() {

        private val mProgressHUD = ProgressHUD(this@FuelLog_Activity)

        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var subList = ArrayList<HashMap<String, String>>()

        override fun onPreExecute() {
            // After returning from the add screen (refreshsts), the small bottom loader is used
            // instead of the blocking HUD.
            if (refreshsts)
                bottom.visibility = View.VISIBLE
            else {
                mProgressHUD.show(this@FuelLog_Activity, "Loading...", true, true)
                mProgressHUD.setCancelable(false)
            }
            // Fresh collections are made here on the UI thread, and the background step fills
            // them. The current adapter still holds the old ones until onPostExecute builds a new
            // adapter around these, which is why the adapter is replaced rather than notified.
            listDataHeader = ArrayList()
            listChildData = HashMap()
            // A full reload always restarts paging from the first page.
            page = 1
        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                keys.add("DriverId")
                values.add("" + DriverId)
                keys.add("UserToken")
                values.add("" + Userid)
                keys.add("AmberAuthToken")
                values.add("" + AccessToken)
                keys.add("Vin")
                values.add("" + VinNumber)
                keys.add("Page")
                values.add("" + page)
                keys.add("Limit")
                // Each request asks for LIST_LIMIT items of the given page, for example Page=1 and
                // Limit=15 on a full reload.
                values.add("" + LIST_LIMIT)

                keys.add("CustomStartDate")
                values.add("" + StartDate)
                keys.add("CustomEndDate")
                values.add("" + EndDate)

                val helper = PostDataHelper(keys, values, applicationContext)
                val resp = helper.postDataNew(utils.CAR_FUELLOGS.trim { it <= ' ' })

                if (resp != null) {
                    utils.Logcats("response", "fuel log list:" + resp)
                    val jObj = JSONObject(resp)
                    val success = utils.hasStringForKey(jObj, "success")
                    // Success requires "Y" (any case) and a non-empty FuelLogs array. An empty
                    // array returns false, which shows noTxt instead of the list.
                    return if (success.equals("Y", ignoreCase = true)) {
                        val jarr = utils.hasArrayForKey(jObj, "FuelLogs")
                        currencyCode = utils.hasStringForKey(jObj, "CurrencyCode")
                        settings!!.edit().putString(utils.FLEETTYPE, utils.hasStringForKey(jObj, utils.FLEETTYPE)).putString(utils.FLEETMSG, utils.hasStringForKey(jObj, utils.FLEETMSG)).commit()
                        if (jarr.length() != 0) {
                            for (i in 0 until jarr.length()) {
                                monthmap = HashMap()
                                val jobj = jarr.getJSONObject(i)
                                monthmap["MonthName"] = utils.hasStringForKey(jobj, "MonthName")
                                monthmap["Total"] = utils.hasStringForKey(jobj, "Total")
                                listDataHeader.add(monthmap)
                                val logDataJarr = utils.hasArrayForKey(jobj, "LogData")
                                if (logDataJarr != null && logDataJarr.length() > 0) {
                                    for (j in 0 until logDataJarr.length()) {
                                        submonthmap = HashMap()
                                        val jobj1 = logDataJarr.getJSONObject(j)
                                        submonthmap["Id"] = utils.hasStringForKey(jobj1, "Id")
                                        submonthmap["Amount"] = utils.hasStringForKey(jobj1, "Amount")
                                        submonthmap["Date"] = utils.hasStringForKey(jobj1, "Date")
                                        submonthmap["Year"] = utils.hasStringForKey(jobj1, "Year")
                                        submonthmap["Image"] = utils.hasStringForKey(jobj1, "Image")
                                        submonthmap["Quantity"] = utils.hasStringForKey(jobj1, "Quantity")
                                        submonthmap["OdometerMileage"] = utils.hasStringForKey(jobj1, "OdometerMileage")
                                        subList.add(submonthmap)
                                    }
                                    // Child lists are keyed only by MonthName. A month name that
                                    // appears again replaces the list stored under it, and every
                                    // header with that name then shows the replacing list. A fresh
                                    // subList is started so the next month does not append to this
                                    // one.
                                    listChildData[monthmap["MonthName"].toString()] = subList
                                    subList = ArrayList()
                                } else {
                                    subList = ArrayList()
                                    // An empty list is stored for a month without LogData, so
                                    // every header has a key and the !! in getChild and
                                    // getChildrenCount always finds a list.
                                    listChildData[monthmap["MonthName"].toString()] = subList
                                }
                            }
                            true
                        } else
                            false
                    } else
                        false
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(resp: Boolean?) {
            if (refreshsts) {
                bottom.visibility = View.GONE
                refreshsts = false
            } else
                mProgressHUD.dialogcancel()

            // doInBackground returns true or false on every path, so the !! never meets null.
            if (resp!!) {

                utils.Logcats("tag", "list daate header:" + listDataHeader.size)
                // The adapter and its list are replaced together, and the new adapter starts with
                // delete mode off.
                if (listDataHeader.size > 0) {
                    noTxt.visibility = View.GONE
                    expListView.visibility = View.VISIBLE
                    listAdapter.deleteStatus = false
                    listAdapter = ExpandableListAdapter(
                        this@FuelLog_Activity,
                        listDataHeader,
                        listChildData
                    )
                    expListView.setAdapter(listAdapter)
                }
            } else
                noTxt.visibility = View.VISIBLE
        }

    }

    /**
     * Unlike FuelLogTask, this appends to the same listDataHeader and listChildData the adapter
     * already holds, so notifyDataSetChanged is enough to show the new page.
     */
    inner class GetMoreFuelLogTask : AsyncTask<String, Void, Boolean>() {

        internal var keys = ArrayList<String>()
        internal var values = ArrayList<String>()
        internal var subList = ArrayList<HashMap<String, String>>()
        // The page's months and their logs, added to the lists on the main thread in onPostExecute.
        private val more = ArrayList<HashMap<String, String>>()
        private val moreChildren = HashMap<String, ArrayList<HashMap<String, String>>>()

        override fun onPreExecute() {
            bottom.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                keys.add("UserToken")
                values.add("" + Userid)
                keys.add("AmberAuthToken")
                values.add("" + AccessToken)
                keys.add("Vin")
                values.add("" + VinNumber)
                keys.add("Page")
                values.add("" + page)
                keys.add("Limit")
                values.add("" + LIST_LIMIT)
                keys.add("DriverId")
                values.add("" + DriverId)

                keys.add("CustomStartDate")
                values.add("" + StartDate)
                keys.add("CustomEndDate")
                values.add("" + EndDate)

                val helper = PostDataHelper(keys, values, applicationContext)
                val resp = helper.postDataNew(utils.CAR_FUELLOGS.trim { it <= ' ' })

                if (resp != null) {
                    utils.Logcats("response", resp)
                    val jObj = JSONObject(resp)
                    val success = utils.hasStringForKey(jObj, "success")
                    if (success.equals("Y", ignoreCase = true)) {
                        val jarr = utils.hasArrayForKey(jObj, "FuelLogs")
                        currencyCode = utils.hasStringForKey(jObj, "CurrencyCode")
                        if (jarr != null) {
                            for (i in 0 until jarr.length()) {
                                monthmap = HashMap()
                                val jobj = jarr.getJSONObject(i)
                                monthmap["MonthName"] = utils.hasStringForKey(jobj,"MonthName")
                                monthmap["Total"] = utils.hasStringForKey(jobj, "Total")
                                more.add(monthmap)
                                val logJarr = utils.hasArrayForKey(jobj, "LogData")
                                if (logJarr != null && logJarr.length() > 0) {
                                    for (j in 0 until logJarr.length()) {
                                        submonthmap = HashMap()
                                        val jobj1 = logJarr.getJSONObject(j)
                                        submonthmap["Id"] = utils.hasStringForKey(jobj1, "Id")
                                        submonthmap["Amount"] = utils.hasStringForKey(jobj1, "Amount")
                                        submonthmap["Date"] = utils.hasStringForKey(jobj1, "Date")
                                        submonthmap["Year"] = utils.hasStringForKey(jobj1, "Year")
                                        submonthmap["Image"] = utils.hasStringForKey(jobj1, "Image")
                                        submonthmap["Quantity"] = utils.hasStringForKey(jobj1, "Quantity")
                                        submonthmap["OdometerMileage"] = utils.hasStringForKey(jobj1, "OdometerMileage")
                                        subList.add(submonthmap)
                                    }
                                    // Same keying rule as the full load. A month repeated on a
                                    // later page overwrites the earlier child list and adds a
                                    // second header with the same name.
                                    moreChildren[monthmap["MonthName"].toString()] = subList
                                    subList = ArrayList()
                                } else {
                                    subList = ArrayList()
                                    moreChildren[monthmap["MonthName"].toString()] = subList
                                }
                            }

                            // noMoreList counts new month groups, not log rows. For example, 2 new
                            // groups is less than 15, so paging stops. A full page of 15 new groups
                            // leaves it false so scrolling can load again.
                            noMoreList = if (more.size < LIST_LIMIT) true else false

                            return true
                        }
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(resp: Boolean?) {
            bottom.visibility = View.GONE

            if (resp!!) {
                listDataHeader.addAll(more)
                listChildData.putAll(moreChildren)
                listAdapter.notifyDataSetChanged()
                // This is the only place that re-enables paging once the first extra page has
                // started. myloading becomes false only when the page was full (noMoreList false).
                // When the page was short or the task failed, it stays true and onScroll never
                // loads again.
                Listscrollclass.myloading = noMoreList
            }
        }

    }

    inner class RemoveRepairLogTask(internal var selView: View) : AsyncTask<String, Void, Boolean>() {
        internal var childPos = 0
        internal var grpPos = 0

        override fun doInBackground(vararg arg0: String): Boolean? {
            try {
                // Arguments are LogId, then group position and child position as strings, in the
                // order DeleteAlert passes them.
                grpPos = Integer.parseInt(arg0[1])
                childPos = Integer.parseInt(arg0[2])

                val keys = ArrayList<String>()
                val values = ArrayList<String>()
                keys.add("DriverId")
                values.add(settings!!.getString(utils.DRIVERID, "").toString())
                keys.add("AmberAuthToken")
                values.add("" + AccessToken)
                keys.add("Vin")
                values.add("$VinNumber")
                keys.add("UserToken")
                values.add("" + Userid)
                keys.add("LogId")
                values.add(arg0[0])

                val helper = PostDataHelper(keys, values, applicationContext)
                val resp = helper.postDataNew(utils.DELETE_LOG.trim { it <= ' ' })


                if (resp != null) {
                    utils.Logcats("response", resp)

                    val jObj = JSONObject(resp)
                    val success = utils.hasStringForKey(jObj, "success")

                    // Only a "success" value of Y (any case) counts as deleted. Any other reply
                    // leaves the row in place.
                    if (success.equals("Y", ignoreCase = true))
                        return true
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPreExecute() {
        }

        override fun onPostExecute(resp: Boolean?) {
            // The slide-out plays first and the entry is removed from the data in onAnimationEnd.
            // Removing it earlier would rebind the row before the animation is visible.
            if (resp!!) {
                val animation = AnimationUtils.loadAnimation(this@FuelLog_Activity, android.R.anim.slide_out_right)
                // Slide the deleted row out
                selView.startAnimation(animation)
                // Remove the entry once the animation ends, then reload the months (and their Totals)
                animation.setAnimationListener(RemoveRepairLogAnimationListener(this, this@FuelLog_Activity))
            }
        }

    }

     object AESCrypt {
         private var ALGORITHM = "AES/CBC/NoPadding"

        @Throws(Exception::class)
        fun encrypt(value: String, IV: String, secretKey: String): String {
            val key: Key = generateKey(secretKey)
            val ivParameterSpec = IvParameterSpec(IV.toByteArray())
            @SuppressLint("GetInstance") val cipher =
                Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec)
            // PKCS5 padding rounds up to 16-byte blocks. A 5-byte value gives 16 cipher bytes (24
            // Base64 chars), and a 16-byte value gives 32 (44 chars). NO_WRAP keeps the output on
            // one line.
            return Base64.encodeToString(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        }

        @Throws(Exception::class)
        fun decrypt(value: String, IV: String, secretKey: String): String {
            val key: Key = generateKey(secretKey)
            val ivParameterSpec = IvParameterSpec(IV.toByteArray())
            @SuppressLint("GetInstance") val cipher =
                Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec)
            return String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), Charsets.UTF_8)
        }

        private fun String(bytes: ByteArray, charset: String): String {
            return AESCrypt.toString()
        }

        @Throws(Exception::class)
        private fun generateKey(secretKey: String): Key {
            // Key bytes are the UTF-8 encoding of secretKey, so non-ASCII characters take more
            // than one byte toward the 16/24/32 length.
            return SecretKeySpec(secretKey.toByteArray(), ALGORITHM)
        }
    }
}
