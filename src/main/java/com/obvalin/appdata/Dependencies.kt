/*
 * Stores the session, the device token, the agent and its rules in one private SharedPreferences
 * file, and reads device and build facts from the system and from resources. The agent is kept as
 * Gson JSON and parsed again on each read, so getFleetId and getFleetInfo see whatever was last
 * saved. clearSession removes the three session keys together. Writes use apply, so they reach
 * memory at once and disk later.
 */
package com.obvalin.appdata

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.gson.Gson
import com.obvalin.R
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.utility.Log
import java.util.Locale
import java.util.TimeZone

/**
 * What the app keeps on the phone between starts: the session, the device token and the settings.
 */
object Dependencies {
    private const val PREFS = "obvalin_prefs"
    private const val ACCESS_TOKEN = "access_token"
    private const val DEVICE_TOKEN = "device_token"
    private const val FLEET_INFO = "fleet_info"
    private const val AGENT_RULES = "agent_rules"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Saving a null token stores null, which SharedPreferences treats as removing the key, so this
     * read falls back to its default and the !! holds.
     */
    @JvmStatic
    fun getAccessToken(context: Context): String = prefs(context).getString(ACCESS_TOKEN, "")!!

    @JvmStatic
    fun saveAccessToken(context: Context, accessToken: String?) =
        prefs(context).edit().putString(ACCESS_TOKEN, accessToken).apply()

    @JvmStatic
    fun getDeviceToken(context: Context): String = prefs(context).getString(DEVICE_TOKEN, "")!!

    @JvmStatic
    fun saveDeviceToken(context: Context, deviceToken: String) =
        prefs(context).edit().putString(DEVICE_TOKEN, deviceToken).apply()

    @JvmStatic
    fun getFleetInfo(context: Context): FleetInfo? =
        prefs(context).getString(FLEET_INFO, null)?.let { Gson().fromJson(it, FleetInfo::class.java) }

    /**
     * A null fleetInfo becomes a null string, which removes the key, so getFleetInfo then returns
     * null.
     */
    @JvmStatic
    fun saveFleetInfo(context: Context, fleetInfo: FleetInfo?) =
        prefs(context).edit().putString(FLEET_INFO, fleetInfo?.let { Gson().toJson(it) }).apply()

    @JvmStatic
    fun getAgentRules(context: Context): String? = prefs(context).getString(AGENT_RULES, null)

    @JvmStatic
    fun saveAgentRules(context: Context, rules: String?) = prefs(context).edit().putString(AGENT_RULES, rules).apply()

    /** Ends the session on the phone; the device token stays, it belongs to the device. */
    @JvmStatic
    fun clearSession(context: Context) =
        prefs(context).edit().remove(ACCESS_TOKEN).remove(FLEET_INFO).remove(AGENT_RULES).apply()

    /**
     * Parses the stored JSON on every call, and is null when no agent is saved.
     */
    @JvmStatic
    fun getFleetId(context: Context): String? = getFleetInfo(context)?.fleet_id

    /** 0 is Android. */
    @JvmStatic
    fun getDeviceType(context: Context): Int = context.resources.getInteger(R.integer.device_type)

    /**
     * Follows the device's default locale, not a stored setting, so it changes with the system
     * language.
     */
    @JvmStatic
    fun getLocale(context: Context): Locale = Locale.getDefault()

    /** The device's offset from UTC in minutes, e.g. 330 for UTC+05:30. */
    @JvmStatic
    fun getTimeZoneInMinutes(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

    @JvmStatic
    fun getDateFormat(context: Context): String = context.getString(R.string.date_format)

    @JvmStatic
    fun getDateAndTimeFormat(context: Context): String = context.getString(R.string.date_time_format)

    @JvmStatic
    fun isSignupEnabled(context: Context): Boolean = context.resources.getBoolean(R.bool.signup_enabled)

    @JvmStatic
    fun getAppVersionCode(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    @JvmStatic
    fun getAppVersionName(context: Context): String? =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName

    @JvmStatic
    fun getDeviceOSVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Reads the advertising id off the main thread, adds it to the builder and hands the builder
     * back on the main thread; without Play services the builder goes on without it.
     */
    @JvmStatic
    fun getAdvertisingIDWithParam(activity: Activity, builder: CommonParams.Builder, listener: AdvertisingIDListener) {
        // Runs on a plain thread because the advertising id lookup blocks and must not run on the
        // main thread.
        Thread {
            try {
                builder.add("advertising_id", AdvertisingIdClient.getAdvertisingIdInfo(activity).id)
            } catch (e: Exception) {
                // Any failure is only logged, and the builder goes on without the id.
                Log.e("getAdvertisingID", e.toString())
            }
            // Back on the main thread, the listener gets the same builder whether or not the id
            // was added, so callers always continue.
            activity.runOnUiThread { listener.onSuccess(builder) }
        }.start()
    }
}
