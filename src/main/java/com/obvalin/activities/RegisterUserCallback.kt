package com.obvalin.activities

import com.obvalin.R
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** A created account goes on to its OTP screen; a refusal shows its message and frees the form. */
class RegisterUserCallback(private val activity: SignUpActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) = LoginDataParser(activity).parse(t)

    override fun failure(message: String) {
        activity.btnSignUp.text = Restring.getString(activity, R.string.sign_up)
        activity.btnSignUp.isClickable = true
        activity.tvSignIn.isEnabled = true
        Utils.snackBar(activity, message)
    }
}
