/*
 * Helpers shared by the screens: reading and checking fields, format checks, number and HTML
 * formatting, a double-click guard, keyboard control, coloured snackbars, and device and country
 * lookups. The field checks set an error on the field and move focus to it. lastClickTime is the
 * only mutable state, and every caller of isClickable across the app shares it.
 */
package com.obvalin.utility

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.os.SystemClock
import android.text.Spanned
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.android.material.snackbar.Snackbar
import com.mukesh.countrypicker.Country
import com.obvalin.R
import com.obvalin.appdata.Restring
import java.util.Locale

object Utils {
    /** A red star that marks a required field in an HTML hint. */
    const val asterisk = "<font color='#E53935'>*</font>"

    private const val CLICK_INTERVAL = 500L
    /**
     * Starts one interval in the past, so the first click is accepted even when elapsedRealtime is
     * still near 0: now minus -500 is at least 500.
     */
    private var lastClickTime = -CLICK_INTERVAL

    /**
     * The text is trimmed, so a field holding only spaces reads as empty.
     */
    @JvmStatic
    fun get(textView: TextView): String = textView.text.toString().trim()

    @JvmStatic
    fun assign(value: String?): String = value ?: ""

    /**
     * Null, "" and whitespace such as "  " all count as empty.
     */
    @JvmStatic
    fun isEmpty(value: String?): Boolean = value == null || value.trim().isEmpty()

    /** Marks the field with the message when it is empty. */
    @JvmStatic
    fun isEmpty(editText: EditText, message: String): Boolean {
        // A field with any text returns false at once and keeps any earlier error.
        if (!isEmpty(get(editText))) return false
        setErrorOn(editText, message)
        return true
    }

    /** Marks every empty field as required; true when any is empty. */
    @JvmStatic
    fun areEmpty(vararg editTexts: EditText): Boolean {
        var anyEmpty = false
        // Walks the fields from last to first, and each empty one takes focus, so focus ends on
        // the first empty field. The loop never stops early, so every empty field gets its error.
        for (editText in editTexts.reversed()) {
            if (isEmpty(editText, Restring.getString(editText.context, R.string.required))) anyEmpty = true
        }
        return anyEmpty
    }

    @JvmStatic
    fun setErrorOn(editText: EditText, message: String) {
        editText.error = message
        editText.requestFocus()
    }

    @JvmStatic
    fun isEmailValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /** Letters, digits, dots and underscores, 3 to 30 of them. */
    @JvmStatic
    fun isValidUserName(userName: String): Boolean = userName.matches(Regex("[A-Za-z0-9._]{3,30}"))

    /** 6 to 15 digits, with an optional leading +. */
    @JvmStatic
    fun isValidPhoneNumber(phone: String): Boolean = phone.matches(Regex("\\+?[0-9]{6,15}"))

    /** Splits at the first separator only: "Ana Maria Lee" gives "Ana" and "Maria Lee". */
    @JvmStatic
    fun splitViaFirstCharacter(text: String, separator: Char): Array<String> =
        text.split(separator, limit = 2).toTypedArray()

    /**
     * Trims first. A null, blank or non-numeric value gives 0, and so does one beyond Int range,
     * because toIntOrNull returns null on overflow.
     */
    @JvmStatic
    fun toInt(value: String?): Int = value?.trim()?.toIntOrNull() ?: 0

    /**
     * The locale chooses the decimal sign: 3.14159 with Locale.GERMANY gives "3,14".
     */
    @JvmStatic
    fun convertToTwoDecimal(value: Double, locale: Locale): String = String.format(locale, "%.2f", value)

    @JvmStatic
    fun fromHtml(html: String): Spanned = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** False for a second click within half a second, so one tap does not act twice. */
    @JvmStatic
    fun isClickable(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // For clicks at 1000, 1300 and 1500 ms, the second is refused and leaves lastClickTime at
        // 1000, so the third is accepted.
        if (now - lastClickTime < CLICK_INTERVAL) return false
        lastClickTime = now
        return true
    }

    /**
     * Null views are skipped, so views that may be missing from a layout can be passed.
     */
    @JvmStatic
    fun setOnClickListener(listener: View.OnClickListener, vararg views: View?) =
        views.forEach { it?.setOnClickListener(listener) }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity, view: View? = activity.currentFocus) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.hideSoftInputFromWindow((view ?: activity.window.decorView).windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(activity: Activity, view: View) {
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun snackBar(activity: Activity, message: String) = snackBar(activity, message, 0)

    @JvmStatic
    fun snackBar(activity: Activity, message: String, type: Int) =
        snackBar(activity, message, activity.findViewById(android.R.id.content), type)

    /** type 0 is an error, 1 a success, 2 a notice. */
    @JvmStatic
    fun snackBar(activity: Activity, message: String, view: View, type: Int) {
        // type indexes this array, so a value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException.
        val colors = intArrayOf(R.color.red, R.color.green, R.color.app_text_color)
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, colors[type]))
        snackbar.show()
    }

    @JvmStatic
    fun redirectUserToUrl(activity: Activity, url: String) {
        // Throws ActivityNotFoundException when no installed app can open the URL.
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun getBatteryLevel(context: Context): Int =
        (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    /**
     * Writes the whole field map, keys and values, to the info log under the tag Request.
     */
    @JvmStatic
    fun logRequestBody(map: Map<String, String>) = Log.i("Request", map.toString())

    /** Every country the picker offers, by name. */
    @JvmStatic
    fun getCountryList(): List<Country> =
        Locale.getISOCountries().mapNotNull { Country.getCountryByISO(it) }.sortedBy { it.name }
}
