package com.quanetia.easytimepro.utils

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates and times as the screens show them. Times from the server are epoch seconds; dates are
 * shown in the format chosen in the settings ("DateFormat": YMD, DMY, MDY or YDM) and times in
 * 12 or 24 hours ("Time_Format", 12 until 24 is chosen).
 */
class TimeUtils {
    companion object {

        /** The date pattern of the chosen date format. */
        val dateFormat: String
            get() = when (PreferencesUtils.getString("DateFormat")) {
                "DMY" -> "dd-MM-yyyy"
                "MDY" -> "MM-dd-yyyy"
                "YDM" -> "yyyy-dd-MM"
                else -> "yyyy-MM-dd"
            }

        private val timeFormat: String
            get() = if (PreferencesUtils.getString("Time_Format") == "24") "HH:mm" else "hh:mm a"

        private fun format(pattern: String, ms: Long): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))

        /** Date and time of the given epoch seconds. */
        fun timedate(seconds: Long): String = timedate(seconds, 1)

        /** The given epoch seconds as date and time (style 1), time (2) or date (3). */
        fun timedate(seconds: Long, style: Int): String {
            val pattern = when (style) {
                2 -> timeFormat
                3 -> dateFormat
                else -> "$dateFormat $timeFormat"
            }
            return format(pattern, seconds * 1000)
        }

        fun timedate(seconds: String, style: Int): String = timedate(seconds.trim().toLong(), style)

        fun timedate(seconds: Int, style: Int): String = timedate(seconds.toLong(), style)

        /** The first day of this month, as a date. */
        fun getFirstDayOfMonth(): String = format(dateFormat, getFirstDayOfMonthL() * 1000)

        /** The start of this month in epoch seconds. */
        fun getFirstDayOfMonthL(): Long = MonthLongS_E(Calendar.getInstance(), 1)

        /** The last second of this month in epoch seconds. */
        fun getLastDayOfMonthL(): Long = MonthLongS_E(Calendar.getInstance(), 2)

        /** The start (which = 1) or the last second (2) of the calendar's month, in epoch seconds. */
        fun MonthLongS_E(calendar: Calendar?, which: Int): Long {
            val c = (calendar ?: Calendar.getInstance()).clone() as Calendar
            c.set(Calendar.DAY_OF_MONTH, 1)
            c.set(Calendar.HOUR_OF_DAY, 0)
            c.set(Calendar.MINUTE, 0)
            c.set(Calendar.SECOND, 0)
            c.set(Calendar.MILLISECOND, 0)
            if (which == 2) {
                c.add(Calendar.MONTH, 1)
                c.add(Calendar.SECOND, -1)
            }
            return c.timeInMillis / 1000
        }

        fun getNowTime(pattern: String): String = format(pattern, System.currentTimeMillis())

        /** The date as shown on screen. */
        fun getTimeOnlyDate(date: Date): String = format(dateFormat, date.time)

        /** The date as the server takes it, yyyy-MM-dd. */
        fun getTimeOnlyDate2(date: Date): String = format("yyyy-MM-dd", date.time)

        fun getDateToString(ms: Long): String = format(dateFormat, ms)

        /** The text re-written from one date pattern to another, or null when it does not fit the first. */
        fun formatDate(text: String, fromPattern: String, toPattern: String): String? {
            val date = SimpleDateFormat(fromPattern, Locale.getDefault()).parse(text, ParsePosition(0)) ?: return null
            return format(toPattern, date.time)
        }

        /** A "yyyy-MM-dd HH:mm:ss" text as a date. */
        fun strToDateLong(text: String?): Date =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(text ?: "", ParsePosition(0)) ?: Date(0)

        /** The day of a text that starts with "yyyy-MM-dd", or null. */
        fun strToDate(text: String?): Date? = getStringOnlyDate(text)

        fun getStringOnlyDate(text: String?): Date? =
            text?.let { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(it, ParsePosition(0)) }

        /** True when the first date is not after the second. */
        fun compareToPreTime(first: Date, second: Date): Boolean = first.time <= second.time

        fun inSameDay(date: Date, ms: Long): Boolean = format("yyyy-MM-dd", date.time) == format("yyyy-MM-dd", ms)

        /** The text read with the given pattern, in epoch seconds, or null. */
        fun getStringToDate(text: String?, pattern: String): Long? =
            text?.let { SimpleDateFormat(pattern, Locale.getDefault()).parse(it, ParsePosition(0)) }?.time?.div(1000)
    }
}
