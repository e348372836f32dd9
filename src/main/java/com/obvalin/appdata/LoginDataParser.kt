package com.obvalin.appdata

import android.app.Activity
import android.content.Intent
import com.obvalin.activities.OTPActivity
import com.obvalin.activities.ProfileActivity
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonResponse

/**
 * Signs the agent in from the server's login answer: keeps the session and the account on the
 * phone, then opens the screen that the account's registration status calls for.
 */
class LoginDataParser(private val activity: Activity) {

    fun parse(response: CommonResponse) {
        val fleetInfo = response.toResponseModel(FleetInfo::class.java)
        if (!fleetInfo.access_token.isNullOrEmpty()) Dependencies.saveAccessToken(activity, fleetInfo.access_token)
        Dependencies.saveAgentRules(activity, response.data?.asJsonObject?.get("agent_rules")?.toString())
        enBundleAndPassData(fleetInfo)
    }

    /** The OTP screen while the phone number is unconfirmed, else the profile. */
    fun enBundleAndPassData(fleetInfo: FleetInfo) {
        Dependencies.saveFleetInfo(activity, fleetInfo)
        AppManager.getInstance().fleetInfo = fleetInfo
        val target = if (fleetInfo.registration_status == OTP_PENDING) OTPActivity::class.java else ProfileActivity::class.java
        val intent = Intent(activity, target)
        intent.putExtra(FleetInfo::class.java.name, fleetInfo)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    companion object {
        /** registration_status of an account whose phone number is not confirmed yet. */
        const val OTP_PENDING = 1
    }
}
