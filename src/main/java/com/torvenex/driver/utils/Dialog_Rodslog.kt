/*
 * Runs a dialog for adding or editing one log row of RODS_Activity: a start time, an end time, a
 * duty type and a reason. Tapping a time field sets the activity's TIME_TO flag to 0 or 1 and
 * opens a picker through AmberUtils. The picked value comes back through the static setTime, which
 * writes into the field that the flag names. OK checks the pair, tests it for overlap against the
 * activity's rodslist, turns the span into text like "2 Hrs 45 Mins" and passes everything to
 * refreshlist. For the driving type it instead stores the times and calls getAmberToken.
 * showcarlist, which reads those stored times, then completes the save with the token and mapping
 * id of the car picked in a second dialog.
 */
package com.torvenex.driver.utils

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.torvenex.driver.R
import com.torvenex.driver.dashboard.RODS_Activity
import com.torvenex.driver.sub.AmberUtils
import com.github.mikephil.charting.data.Entry
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Reads the activity's rodslist, carlist, isEdit, editPos and TIME_TO flag, and calls its
 * refreshlist, SetAdapter and getAmberToken. The only log data it keeps itself are the two times
 * held for the driving path.
 */
class Dialog_Rodslog(private val mContext: Context, instance: RODS_Activity) : Dialog(mContext) {
    /**
     * Filled from the car picked in showcarlist, then passed to refreshlist as its first argument.
     */
    private var token: String? = ""
    private var mapid: String? = ""
    /**
     * Set only on the driving path of the OK handler and read only by showcarlist, so the car list
     * depends on that path having run first.
     */
    private var START_TIME: String = ""
    private var END_TIME: String = ""
    private val utils = AmberUtils()
    private val spn_type: Spinner
    private val select_txtt: TextView
    private val dutyTypes: ArrayList<String>

    /**
     * Views and the activity sit in the companion so setTime can be called without a dialog
     * reference. Each new dialog overwrites them in init, so setTime writes into the most recently
     * built dialog. Calling it before any dialog exists throws, because mInstance is lateinit.
     */
    companion object {
        private lateinit var txt_starttime: MyTextView
        private lateinit var txt_endtime: MyTextView
        private lateinit var edt_reason: EditText
        private lateinit var btn_ok: Button
        private lateinit var mInstance: RODS_Activity

        var chartEntry: ArrayList<Entry> = ArrayList()

        // TIME_TO 1 means the end field was tapped last, and any other value targets the start
        // field. The string is shown as given, and later code splits it on ':' and parses it as
        // HH:mm:ss.
        fun setTime(time: String) {
            if (mInstance.getTIME_TO() == 1) {
                txt_endtime.invalidate()
                txt_endtime.setText(time)
            } else {
                txt_starttime.invalidate()
                txt_starttime.setText(time)
            }
        }
    }

    init {
        mInstance = instance
        val window = window!!
        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(R.layout.dialog_addrods)
        spn_type = findViewById(R.id.spn_type)
        txt_starttime = findViewById(R.id.tv_starttime)
        txt_endtime = findViewById(R.id.tv_endtime)
        edt_reason = findViewById(R.id.ed_reason)
        btn_ok = findViewById(R.id.tv_ok)
        // The button starts enabled. The OK handler disables it on entry, and every exit path
        // turns it back on.
        btn_ok!!.isClickable = true
        btn_ok!!.isEnabled = true
        val btn_cancel: TextView = findViewById(R.id.tv_cancel)
        select_txtt = findViewById(R.id.select_txt)

        txt_starttime.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Marks the start field as the target for setTime before the picker opens.
                mInstance.setTIME_TO(0)
                val size = mInstance.rodslist.size
                // With no rows yet (an empty day holds only the header placeholder), the picker
                // opens at 00:00.
                if (size <= 1) {
                    utils.showTimePicker(mContext, 0, 0)
                } else {
                    if (mInstance.isEdit) {
                        // time text is "HH:mm..." so the picker starts at the current value
                        val ss = txt_starttime.getText().toString().trim { it <= ' ' }
                            .split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        mInstance.setTIME_TO(0)
                        utils.showTimePicker(mContext, ss[0].toInt(), ss[1].toInt())
                    } else {
                        // start from the end time of the last log row
                        val st = mInstance.rodslist.get(size - 1).get(utils.LOG_END_TIME)
                        val ss1 = st!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        utils.showTimePicker(mContext, ss1[0].toInt(), ss1[1].toInt())
                    }
                }
            }
        })
        // In edit mode the picker opens at the current end time. Otherwise it opens at the chosen
        // start time, and it shows a toast instead until a start time is set.
        txt_endtime.setOnClickListener { v ->
            if (mInstance.isEdit) {
                val ss = txt_endtime.getText().toString().trim { it <= ' ' }
                    .split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                mInstance.setTIME_TO(1)
                utils.showTimePicker(mContext, ss[0].toInt(), ss[1].toInt())
            } else {
                if (txt_starttime.getText().toString().trim { it <= ' ' }.length != 0) {
                    val ss = txt_starttime.getText().toString().trim { it <= ' ' }
                        .split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    mInstance.setTIME_TO(1)
                    utils.showTimePicker(mContext, ss[0].toInt(), ss[1].toInt())
                } else {
                    Toast.makeText(mContext, "Please select start time", Toast.LENGTH_SHORT).show()
                }
            }
        }
        // The order of this list fixes the spinner positions. The OK handler treats position 2
        // specially.
        dutyTypes = utils.getRodsType()


        val adapter: ArrayAdapter<String> = CustomArrayAdapter(mContext, R.layout.drop_down, dutyTypes)
        spn_type.setAdapter(adapter)

        spn_type.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // The view passed here is the spinner's shown item, built by CustomArrayAdapter. Its
            // divider is hidden, and its label is copied into select_txtt, which stands in as the
            // visible field.
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val txt: String = view.findViewById<TextView>(R.id.drop_item).getText().toString()
                val v = view.findViewById<View>(R.id.v)
                v.visibility = View.INVISIBLE
                select_txtt.setText(txt)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        })


        select_txtt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Tapping the label opens the spinner's list, so the label works as the dropdown's
                // trigger.
                spn_type.performClick()
            }
        })
        btn_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // btn_ok is shared through the companion, so it is re-enabled before closing. That
                // keeps it usable the next time a dialog is shown.
                btn_ok!!.isClickable = true
                btn_ok!!.isEnabled = true
                dismiss()
            }
        })
        btn_ok!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Blocks a second tap while this handler runs. Each branch below re-enables the
                // button before returning.
                btn_ok!!.isClickable = false
                btn_ok!!.isEnabled = false
                val st = txt_starttime.getText().toString().trim { it <= ' ' }
                val et = txt_endtime.getText().toString().trim { it <= ' ' }
                // CHECKING FOR START AND END TIME
                if (st.length != 0 && et.length != 0) {
                    // Only a pair that passes this test and the overlap scan in betweenTimecheck
                    // reaches the duration and save code.
                    val startBeforeEnd = utils.checktimings(st, et)
                    if (startBeforeEnd) {
                        utils.Logcats("tag", "rods time checking in betwennn:$st && $et")
                        if (betweenTimecheck(st, et)){
                            val format = SimpleDateFormat("HH:mm:ss");
                            var difference: Long = 0
                            var differenceDates: Long= 0
                            var hours: Long= 0
                            var days: Long= 0

                            try {
                                // If either parse fails, the exception is printed and every
                                // counter stays 0, so the duration text s ends up empty.
                                val date1: Date = format.parse(st);
                                val date2: Date = format.parse(et);
                                // difference in seconds, then whole minutes and hours
                                difference = (date2.time - date1.time) / 1000
                                differenceDates = difference / 60
                                hours = differenceDates / 60
                                days = hours / 24
                                // minutes left over after the whole hours
                                differenceDates -= 60 * hours

                                if (date1.before(date2)) {
                                    utils.Logcats("Difference: ", " seconds: " + difference + " minutes: " + differenceDates + " hours: " + hours + " days: " + days)
                                }
                            }
                            catch (e: ParseException) {
                                e.printStackTrace();
                            }
                           // Exactly 1 takes the singular unit and anything above 1 the plural.
                           // Zero leftover minutes are omitted. Under a minute in total gives an
                           // empty string. With 2 hours and 45 minutes, s becomes "2 Hrs 45 Mins";
                           // with 1 hour and 0 minutes it becomes "1 Hr".
                           var s="";
                            if(hours <1){
                                if(differenceDates <1){

                                }else if(differenceDates >1){
                                     s=differenceDates.toString()+" Mins"
                                }
                                else{
                                    s=differenceDates.toString()+" Min"
                                }
                            }
                            else{
                                if(hours >1){
                                    if(differenceDates <1){
                                        s=hours.toString()+" Hrs"
                                    }else if(differenceDates >1){
                                        s=hours.toString()+" Hrs "+differenceDates.toString()+" Mins"
                                    }
                                    else{
                                        s=hours.toString()+" Hrs "+differenceDates.toString()+" Min"
                                    }
                                }
                                else{
                                    if(differenceDates <1){
                                        s=hours.toString()+" Hr"
                                    }else if(differenceDates >1){
                                        s=hours.toString()+" Hr "+differenceDates.toString()+" Mins"
                                    }
                                    else{
                                        s=hours.toString()+" Hr "+differenceDates.toString()+" Min"
                                    }
                                }

                            }
                            utils.Logcats("tag","values of serive of dialog rodslog:"+s+"\n type:"+dutyTypes.get(spn_type.getSelectedItemPosition()))
                            // serivice time checking
                            if (spn_type.getSelectedItemPosition() != 2 || dutyTypes.get(spn_type.getSelectedItemPosition()) != utils.DRIVING) {
                                utils.Logcats("tag","values of serive of dialog rodslog sent to refreshlist:"+s)
                                // Direct save: the token and mapping id are passed as empty
                                // strings, and the duration text goes last.
                                instance.refreshlist("",
                                    "",
                                    dutyTypes.get(spn_type.getSelectedItemPosition()),
                                    st,
                                    et,
                                    edt_reason.getText().toString().trim { it <= ' ' },spn_type.getSelectedItemPosition(),"",s)

                                // SetAdapter runs only when a new row was added, not after an
                                // edit.
                                if (!instance.isEdit) instance.SetAdapter()
                                dismiss()
                                btn_ok!!.isClickable = true
                                btn_ok!!.isEnabled = true
                            } else {
                                // Kept for showcarlist, which builds its save from these fields
                                // rather than the views. The dialog stays open, and the button is
                                // enabled again.
                                START_TIME = st
                                END_TIME = et
                                mInstance.getAmberToken(st, et)
                                btn_ok!!.isClickable = true
                                btn_ok!!.isEnabled = true
                            }}
                        else {
                            // Reached when betweenTimecheck finds an overlap with a row other than
                            // the one being edited.
                            Toast.makeText(
                                getContext(),
                                "Time already exist in previous log records",
                                Toast.LENGTH_SHORT
                            ).show()
                            btn_ok!!.isClickable = true
                            btn_ok!!.isEnabled = true
                        }
                    } else {
                        Toast.makeText(mContext, "Start Time should be before the End time", Toast.LENGTH_SHORT).show()
                        btn_ok!!.isClickable = true
                        btn_ok!!.isEnabled = true
                    }
                } else {
                    Toast.makeText(mContext, "Choose Start/end time", Toast.LENGTH_SHORT).show()
                    btn_ok!!.isClickable = true
                    btn_ok!!.isEnabled = true
                }
            }
        })

    }

    /**
     * Opens a second, translucent dialog listing the activity's carlist. Picking a car takes its
     * AmberAuthToken and DriverMappingId and recomputes the duration text from START_TIME and
     * END_TIME. It then saves through refreshlist and closes both dialogs. Closing the list
     * instead only re-enables OK and leaves this dialog open.
     */
    fun showcarlist() {
        val adapter = CarListAdapter(mContext, mInstance.carlist)
        val dialog = Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar)
        dialog.setContentView(R.layout.dialog_carlist)
        dialog.setCancelable(true)
        val listView = dialog.findViewById<ListView>(R.id.list_alert)
        val close_img = dialog.findViewById<ImageView>(R.id.alert_close_img)
        close_img.setColorFilter(mContext.getResources().getColor(R.color.white))
        close_img.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                btn_ok!!.isClickable = true
                btn_ok!!.isEnabled = true
                dialog.dismiss()
            }
        })
        listView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Each car entry is a map read by key. Together with START_TIME and END_TIME,
                // these two values are what distinguish this save from the direct one.
                token = mInstance.carlist.get(position).get("AmberAuthToken")
                mapid = mInstance.carlist.get(position).get("DriverMappingId")
                val format = SimpleDateFormat("HH:mm:ss");
                var difference: Long = 0
                var differenceDates: Long= 0
                var hours: Long= 0
                var days: Long= 0

                try {
                    // The same duration logic as the OK handler, applied to the stored times.
                    // 08:00:00 to 09:01:00 gives 1 hour and 1 minute, so s becomes "1 Hr 1 Min".
                    val date1: Date = format.parse(START_TIME);
                    val date2: Date = format.parse(END_TIME);
                    // difference in seconds, then whole minutes and hours
                    difference = (date2.time - date1.time) / 1000
                    differenceDates = difference / 60
                    hours = differenceDates / 60
                    days = hours / 24
                    // minutes left over after the whole hours
                    differenceDates -= 60 * hours

                    if (date1.before(date2)) {
                        utils.Logcats("Difference: ", " seconds: " + difference + " minutes: " + differenceDates + " hours: " + hours + " days: " + days)
                    }
                }
                catch (e: ParseException) {
                    e.printStackTrace();
                }
                var s="";
                if(hours <1){
                    if(differenceDates <1){

                    }else if(differenceDates >1){
                        s=differenceDates.toString()+" Mins"
                    }
                    else{
                        s=differenceDates.toString()+" Min"
                    }
                }
                else{
                    if(hours >1){
                        if(differenceDates <1){
                            s=hours.toString()+" Hrs"
                        }else if(differenceDates >1){
                            s=hours.toString()+" Hrs "+differenceDates.toString()+" Mins"
                        }
                        else{
                            s=hours.toString()+" Hrs "+differenceDates.toString()+" Min"
                        }
                    }
                    else{
                        if(differenceDates <1){
                            s=hours.toString()+" Hr"
                        }else if(differenceDates >1){
                            s=hours.toString()+" Hr "+differenceDates.toString()+" Mins"
                        }
                        else{
                            s=hours.toString()+" Hr "+differenceDates.toString()+" Min"
                        }
                    }

                }
                mInstance.refreshlist(
                    token!!,
                    "",
                    dutyTypes[spn_type.getSelectedItemPosition()],
                    START_TIME, END_TIME,
                    edt_reason.getText().toString().trim { it <= ' ' }, spn_type.getSelectedItemPosition(),
                    "" + mapid, s
                )
                if (!mInstance.isEdit) mInstance.SetAdapter()
                // The car list closes first and then this dialog, so both are gone after a pick.
                dialog.dismiss()
                btn_ok!!.isClickable = true
                btn_ok!!.isEnabled = true

                dismiss()
            }
        })
        listView.setAdapter(adapter)
        dialog.show()
    }

    /**
     * Passes resource 0 because getView inflates carlist_item itself, reusing a recycled view when
     * one is given.
     */
    inner class CarListAdapter(private val mContext: Context, list: ArrayList<HashMap<String, String>>) :
        ArrayAdapter<HashMap<String, String>>(mContext, 0, list) {
        private var carList = ArrayList<HashMap<String, String>>()
        override fun getView(position: Int, _view: View?, parent: ViewGroup): View {
            var listItem = _view
            if (listItem == null) listItem = LayoutInflater.from(mContext).inflate(R.layout.carlist_item, parent, false)
            // carList is the same list handed to the superclass, set in init, so positions match
            // the adapter's count.
            val currentCar = carList[position]
            val carnameTxt: TextView = listItem!!.findViewById(R.id.carnameTxt)
            carnameTxt.text = "" + currentCar["CarName"]

            val starttimeTxt: TextView = listItem.findViewById(R.id.starttimeTxt)
            // Each row shows the car name and the start and end times from its map.
            starttimeTxt.text = "Start Time:" + currentCar["StartTime"]

            val endtimeTxt: TextView = listItem.findViewById(R.id.endtimeTxt)
            endtimeTxt.text = "End Time  :" + currentCar["EndTime"]

            return listItem
        }

        init {
            carList = list
        }
    }


    /**
     * Returns true for a list without log rows. Otherwise it checks rows from index 1 up to the
     * last row and returns true only after that row passes. Any row that check_both_time_inbetween
     * rejects ends the check with false, except the row being edited.
     */
    fun betweenTimecheck(startTime: String, endTime: String): Boolean {
        // A list with at most one entry holds no log rows, so any pair passes.
        val size = mInstance.rodslist.size
        if (size <= 1) return true
        // Index 0 is skipped, which matches the size <= 1 test that treats a one-entry list as
        // empty.
        var i = 1
        while (i < size) {
            val ST = mInstance.rodslist.get(i).get(utils.LOG_START_TIME)
            val ET = mInstance.rodslist.get(i).get(utils.LOG_END_TIME)
            utils.Logcats("tag", "rods list row:ST:$ST && ET:$ET \n  enter the time:$startTime && $endTime")
            if (!utils.check_both_time_inbetween(ST, ET, startTime, endTime)) {
                // an overlap is only allowed with the row being edited
                if (mInstance.isEdit) {
                    if (i != mInstance.editPos) return false
                } else {
                    return false
                }
            }
            // Example: with size 4, rows 1, 2 and 3 are checked, and true comes back at i = 3 only
            // if row 3 also passed or is the edited row.
            if (i == size - 1) {
                return true
            }
            i++
        }
        return false
    }

    /**
     * Used in edit mode to load the row at editPos into the views. The edit-mode pickers split the
     * start and end text written here on ':' to pick their opening hour and minute.
     */
    fun preFilledValues() {
        if (mInstance.isEdit) {
            val pos = mInstance.editPos
            txt_starttime.setText(
                "" + mInstance.rodslist
                    .get(pos)[utils.LOG_START_TIME]
            )
            txt_endtime.setText("" + mInstance.rodslist.get(pos)[utils.LOG_END_TIME])
            var i = 0
            val size = dutyTypes.size

            // Selects the first duty type equal to the row's stored type. If none matches, the
            // spinner keeps its current selection.
            while (i < size) {
                if (dutyTypes.get(i) == mInstance.rodslist.get(pos)[utils.LOG_TYPE]) {
                    spn_type.setSelection(i)
                    break
                }
                i++
            }
            // Fills the reason field from the row's description, so an unchanged edit passes the
            // same text back to refreshlist.
            edt_reason.setText(mInstance.rodslist.get(pos)[utils.LOG_DESCRIPTION])
        }
    }




    /**
     * Builds the spinner's closed view and its dropdown rows the same way, from drop_down with a
     * drop_item label and a divider v.
     */
    private inner class CustomArrayAdapter(
        private val mContext: Context,
        private val mResource: Int, private val items: ArrayList<String>
    ) :
        ArrayAdapter<String>(mContext, mResource, 0, items) {
        private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            return createItemView(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return createItemView(position, convertView, parent)
        }

        private fun createItemView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A fresh view is inflated on every call, and convertView is not reused.
            val view: View = mInflater.inflate(mResource, parent, false)
            val text = view.findViewById<View>(R.id.drop_item) as TextView
            text.setText(items[position])

            val divider: View = view.findViewById(R.id.v)
            divider.visibility = View.VISIBLE
            // The first item never shows its divider. onItemSelected also hides the divider on the
            // view of the selected item.
            if (position == 0) divider.visibility = View.INVISIBLE
            return view
        }

    }



}
