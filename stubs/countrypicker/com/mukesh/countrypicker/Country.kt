/*
 * Stand-in for the country picker library's Country, which no package registry serves: a small
 * working replacement with only the members the app calls. Dial codes come from libphonenumber.
 */
package com.mukesh.countrypicker

import android.content.Context
import android.telephony.TelephonyManager
import com.google.i18n.phonenumbers.PhoneNumberUtil
import java.util.Locale

class Country(val code: String, val name: String, val dialCode: String, val flag: Int = 0) {

    companion object {
        /** The country of the SIM, or null when the SIM tells none. */
        @JvmStatic
        fun getCountryFromSIM(context: Context): Country? {
            val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val iso = manager?.simCountryIso
            return if (iso.isNullOrEmpty()) null else getCountryByISO(iso)
        }

        /** The country of a two-letter ISO code, or null when it has no dial code. */
        @JvmStatic
        fun getCountryByISO(iso: String): Country? {
            val region = iso.uppercase(Locale.ROOT)
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            if (region !in phoneNumberUtil.supportedRegions) return null
            return Country(region, Locale("", region).getDisplayCountry(Locale.ENGLISH),
                    "+" + phoneNumberUtil.getCountryCodeForRegion(region))
        }
    }
}
