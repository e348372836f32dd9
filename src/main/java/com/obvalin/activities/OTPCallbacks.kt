package com.obvalin.activities

import android.app.Activity
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** The right code signs the account in; a wrong one shows the server's message and frees the screen. */
class VerifyOTPCallback(private val activity: OTPActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = LoginDataParser(activity).parse(t)

    override fun failure(message: String) {
        activity.btnVerify.isClickable = true
        activity.btnVerify.text = Restring.getString(activity, R.string.verify)
        activity.tvResendOTP.isClickable = true
        activity.tvLogout.isClickable = true
        Utils.snackBar(activity, message)
    }
}

class ResendOTPCallback(private val activity: OTPActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = Utils.snackBar(activity, t.message ?: "", 1)

    override fun failure(message: String) = Utils.snackBar(activity, message)
}

/** The session ended on the server: end it on the phone too. */
class PerformLogoutActionCallback(private val otpActivity: OTPActivity, private val activity: Activity) :
    ResponseResolver<CommonResponse>(otpActivity) {
    override fun success(t: CommonResponse) = AppManager.getInstance().logout(activity)

    override fun failure(message: String) = Utils.snackBar(activity, message)
}

/** The answer of the access-token login. */
class ResponseResolverCallback(private val activity: OTPActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = LoginDataParser(activity).parse(t)

    override fun failure(message: String) = Utils.snackBar(activity, message)
}
