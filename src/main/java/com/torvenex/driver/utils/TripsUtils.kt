/*
 * Turns pairs of timestamp strings into short elapsed-time or days-left labels, names the part of
 * the day for a time string, and formats a count of seconds as hours and minutes. The class holds
 * no state, so its methods can be called in any order. The three date methods each build their own
 * SimpleDateFormat on every call, using the default locale and time zone. They return an empty
 * string when either input is null or empty.
 */
package com.torvenex.driver.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

class TripsUtils {

    /**
     * Returns requestDate minus bookingDate as the largest whole unit reached, truncated toward
     * zero. For example, a booking at 10:00:00 and a request at 12:30:00 give 150 minutes, which
     * is 0 days and 2 hours, so the result is "2 hrs". A gap under one minute gives "Just now",
     * and so does a request earlier than the booking, because every count is then zero or
     * negative.
     */
    fun time(requestDate: String?, bookingDate: String?): String {
        if (requestDate == null || bookingDate == null || requestDate == "" || bookingDate == "") {
            return ""
        }
        var d: Date? = null
        var d2: Date? = null
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            d2 = format.parse(bookingDate)
            d = format.parse(requestDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        var time = d!!.time - d2!!.time
        val diffInDays = TimeUnit.MILLISECONDS.toDays(time)
        val diffInHours = TimeUnit.MILLISECONDS.toHours(time)
        val diffInMins = TimeUnit.MILLISECONDS.toMinutes(time)

        var difference = ""
        if (diffInDays >= 1) {
            if (diffInDays == 1L)
                difference = diffInDays.toString() + " day"
            else
                difference = diffInDays.toString() + " days"
        } else if (diffInHours >= 1) {
            if (diffInHours == 1L)
                difference = diffInHours.toString() + " hr"
            else
                difference = diffInHours.toString() + " hrs"
        } else if (diffInMins >= 1) {
            if (diffInMins == 1L)
                difference = diffInMins.toString() + " min"
            else
                difference = diffInMins.toString() + " mins"
        } else {
            difference = "Just now"
        }
        return difference
    }

    /**
     * The roles are reversed here: the result is bookingDate minus requestDate in days. A booking
     * three days after the request gives "3 days left". The same day gives "0 days left", and a
     * booking before the request gives "Overdue" wrapped in HTML font markup rather than plain
     * text.
     */
    fun comparetime(requestDate: String?, bookingDate: String?): String {
        if (requestDate == null || bookingDate == null || requestDate == "" || bookingDate == "") {
            return ""
        }
        var d: Date? = null
        var d2: Date? = null
        // Only the date part is parsed, so the time of day plays no part in the count.
        val format = SimpleDateFormat("yyyy-MM-dd")
        try {
            d2 = format.parse(requestDate)
            d = format.parse(bookingDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        var time = d!!.time - d2!!.time
        val diffInDays = TimeUnit.MILLISECONDS.toDays(time)
        val diffInHours = TimeUnit.MILLISECONDS.toHours(time)
        val diffInMins = TimeUnit.MILLISECONDS.toMinutes(time)

        var difference = ""
        if (diffInDays >= 1) {
            if (diffInDays == 1L)
                difference = diffInDays.toString() + " day left"
            else
                difference = diffInDays.toString() + " days left"
        } else {
            if (diffInDays == 0L)
                difference = "0 days left"
            else
                difference = "<font color='#EE0000'>Overdue</font>"
        }
        return difference
    }

    /**
     * Uses the same format, subtraction order and labels as time, so the same inputs give the same
     * output.
     */
    fun dashtime(requestDate: String?, bookingDate: String?): String {
        if (requestDate == null || bookingDate == null || requestDate == "" || bookingDate == "") {
            return ""
        }
        var d: Date? = null
        var d2: Date? = null
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            d2 = format.parse(bookingDate)
            d = format.parse(requestDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        var time = d!!.time - d2!!.time
        val diffInDays = TimeUnit.MILLISECONDS.toDays(time)
        val diffInHours = TimeUnit.MILLISECONDS.toHours(time)
        val diffInMins = TimeUnit.MILLISECONDS.toMinutes(time)

        var difference = ""
        if (diffInDays >= 1) {
            if (diffInDays == 1L)
                difference = diffInDays.toString() + " day"
            else
                difference = diffInDays.toString() + " days"
        } else if (diffInHours >= 1) {
            if (diffInHours == 1L)
                difference = diffInHours.toString() + " hr"
            else
                difference = diffInHours.toString() + " hrs"
        } else if (diffInMins >= 1) {
            if (diffInMins == 1L)
                difference = diffInMins.toString() + " min"
            else
                difference = diffInMins.toString() + " mins"
        } else {
            difference = "Just now"
        }
        return difference
    }

    /**
     * Expects a date and time separated by a space and takes the hour before the first colon. For
     * example, "14:05:00" has hour 14, which falls in 13 to 16 and gives "Noon". Hours 5 to 8 give
     * Early Morning, 9 to 12 Morning, 17 to 19 Evening, 20 to 23 Night and 0 to 4 Mid Night. Any
     * other hour returns an empty string.
     */
    fun comparedate(value: String): String {
        // An input with no space leaves sep with one element, so sep[1] throws, and a non-numeric
        // hour makes toInt throw.
        val sep = value.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val time = sep[1].split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        var period = ""
        if (time[0].toInt() >= 5 && time[0].toInt() <= 8)
            period = "Early Morning"
        else if (time[0].toInt() > 8 && time[0].toInt() <= 12)
            period = "Morning"
        else if (time[0].toInt() > 12 && time[0].toInt() <= 16)
            period = "Noon"
        else if (time[0].toInt() > 16 && time[0].toInt() <= 19)
            period = "Evening"
        else if (time[0].toInt() > 19 && time[0].toInt() <= 23)
            period = "Night"
        else if (time[0].toInt() >= 0 && time[0].toInt() < 5)
            period = "Mid Night"
        return period
    }

    /**
     * Leftover seconds are never shown, and minutes are zero-padded only once an hour is reached.
     * For example, 3725 seconds is 62 minutes, which splits into 1 hour and 2 minutes and gives
     * "1H 02M", while 125 seconds gives "2M".
     */
    fun secToTime(sec: Int): String {
        var seconds: Int = 0
        var minutes: Int = 0
        var hours: Int = 0
        seconds = sec % 60
        minutes = sec / 60
        if (minutes >= 60) {
            hours = minutes / 60
            minutes = minutes % 60
            return hours.toString() + "H" + " " + (if (minutes < 10) "0$minutes" else minutes) + "M"
        }
        return minutes.toString() + "M"
    }
}
