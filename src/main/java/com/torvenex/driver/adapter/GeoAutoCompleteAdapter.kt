/*
 * Supplies place suggestions to a filterable text widget from Android's Geocoder. The widget calls
 * getFilter: performFiltering runs on the Filter's worker thread and asks findLocations for
 * matches. publishResults then runs on the UI thread, swaps resultList and notifies observers, and
 * getView shows each result's address text.
 */
package com.torvenex.driver.adapter

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.torvenex.driver.R
import com.torvenex.driver.utils.GeoSearchResult

import java.io.IOException

class GeoAutoCompleteAdapter(private val mContext: Context) : BaseAdapter(), Filterable {

    // =============================================================================
    // Private Members
    // =============================================================================

    private var resultList = java.util.ArrayList<GeoSearchResult>()

    // =============================================================================
    // GeoAutoCompleteAdapter Extension
    // =============================================================================

    override fun getCount(): Int {
        // Size of the last non-empty published list; it starts empty.
        return resultList.size
    }

    override fun getItem(index: Int): GeoSearchResult {
        return resultList[index]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * convertView is ignored, so every call inflates a new row.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                as LayoutInflater
        // Passing parent with attachToRoot false applies the parent's layout params without adding
        // the view.
        view = inflater.inflate(R.layout.geo_search_result_item, parent, false)!!
        (view.findViewById<View>(R.id.geo_search_result_text) as TextView).text = getItem(position).getAddress()
        return view
    }

    // =============================================================================
    // Filterable Extension
    // =============================================================================

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                val filterResults = Filter.FilterResults()
                // A null constraint yields empty results with count 0.
                if (constraint != null) {
                    // The Geocoder lookup blocks, which is acceptable here because this runs off
                    // the UI thread.
                    val results = findLocations(mContext, constraint.toString())

                    // Assign the data to the FilterResults
                    filterResults.values = results
                    filterResults.count = results.size
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults?) {
                if (results != null) {
                    if (results.count > 0) {
                        // The list is replaced only when matches exist.
                        resultList = results.values as java.util.ArrayList<GeoSearchResult>
                        notifyDataSetChanged()
                    } else {
                        // With no matches the previous list stays in resultList; observers are
                        // only told it is invalid.
                        notifyDataSetInvalidated()
                    }
                }
            }
        }
    }

    private fun findLocations(context: Context, query_text: String): List<GeoSearchResult> {
        var foundGeolocations: MutableList<Address>? = null
        val searchResults = java.util.ArrayList<GeoSearchResult>()
        // The configuration locale makes the geocoder answer in the device's language.
        val locale = context.getResources().getConfiguration().locale
        val coder = Geocoder(context, locale)
        try {
            // Asks for MAX_RESULTS + 5 = 15 addresses; nothing below trims the list to 10.
            foundGeolocations = coder.getFromLocationName(query_text, MAX_RESULTS + 5)
            if (foundGeolocations == null) {
                throw NullPointerException()
            }
            for (i in foundGeolocations.indices) {
                foundGeolocations[i].getLatitude()

                // An index of -1 means the address has no lines; such entries are skipped, so 15
                // found with 3 lineless gives 12 results.
                if (foundGeolocations[i].getMaxAddressLineIndex() == -1) {
                    //ignore
                } else {
                    searchResults.add(GeoSearchResult(foundGeolocations[i]))
                }
            }
        } catch (ex: IOException) {
            // An I/O failure is logged, and the results gathered so far are returned.
            ex.printStackTrace()
        }

        return searchResults
    }

    // =============================================================================
    // Static Members
    // =============================================================================

    companion object {
        /**
         * Only used in findLocations to size the request.
         */
        private const val MAX_RESULTS = 10
    }

}
