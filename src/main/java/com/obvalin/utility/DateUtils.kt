package com.obvalin.utility

import android.content.Context
import com.obvalin.appdata.Dependencies
import com.obvalin.model.DateItem
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Dates as the server writes them ("yyyy-MM-dd HH:mm:ss") and as the screens show them.
 */
class DateUtils private constructor() {

    val currentMonth: Int
        get() = Calendar.getInstance().get(Calendar.MONTH)

    val currentYear: Int
        get() = Calendar.getInstance().get(Calendar.YEAR)

    fun getTodaysDate(): String = getFormattedDate(Date(), SERVER_FORMAT)

    fun getTodaysDate(format: String, locale: Locale): String = getFormattedDate(Date(), format, locale)

    fun getFormattedDate(date: Date?, format: String, locale: Locale = Locale.ENGLISH): String =
        if (date == null) "" else SimpleDateFormat(format, locale).format(date)

    /** Parses a date in the server's format. */
    fun getDate(date: String?, context: Context): Date? = getDate(date, SERVER_FORMAT)

    fun getDate(date: String?, format: String): Date? = try {
        SimpleDateFormat(format, Locale.ENGLISH).parse(date ?: "")
    } catch (e: ParseException) {
        null
    }

    /** Parses a time picked on the reschedule screen, written in the user's date and time format. */
    fun getRescheduleDate(date: String?, context: Context): Date? =
        getDate(date, Dependencies.getDateAndTimeFormat(context))

    /** Rewrites a date of the server's format in another format; an unreadable date is kept as it is. */
    fun parseDateAs(date: String?, outputFormat: String, locale: Locale, context: Context): String {
        val parsed = getDate(date, context) ?: return date ?: ""
        return getFormattedDate(parsed, outputFormat, locale)
    }

    fun parseDateAs(date: String?, outputFormat: String, context: Context): String =
        parseDateAs(date, outputFormat, Dependencies.getLocale(context), context)

    fun parseDateAs(date: String?, inputFormat: String, outputFormat: String): String {
        val parsed = getDate(date, inputFormat) ?: return date ?: ""
        return getFormattedDate(parsed, outputFormat)
    }

    /** A UTC time of the server's format moved by the offset in minutes. */
    fun convertTimeIntoTimezone(date: String, timezoneInMinutes: Int, context: Context): Date? {
        val parsed = getDate(date, context) ?: return null
        return Date(parsed.time + timezoneInMinutes * 60000L)
    }

    fun getDaysCount(month: Int, year: Int): Int =
        GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH)

    fun getAllDatesInMonth(month: Int, year: Int): ArrayList<DateItem> {
        val dates = ArrayList<DateItem>()
        for (day in 1..getDaysCount(month, year)) dates.add(DateItem(day, month, year))
        return dates
    }

    fun get(calendar: Calendar, field: Int): Int = calendar.get(field)

    /** 13, 5 gives "01:05 PM". */
    fun getTimeIn12Hours(hour: Int, min: Int): String =
        getFormattedDate(GregorianCalendar(2000, 0, 1, hour, min).time, "hh:mm a")

    companion object {
        const val SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss"
        private val instance = DateUtils()

        @JvmStatic
        fun getInstance(): DateUtils = instance
    }
}
