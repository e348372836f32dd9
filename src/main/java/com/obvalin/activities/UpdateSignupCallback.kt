package com.obvalin.activities

import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** Saved details return the account the server answered, as back does; a refusal stays. */
class UpdateSignupCallback(private val activity: VerificationActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        ProgressDialog.dismiss()
        activity.fleetInfo = t.toResponseModel(FleetInfo::class.java)
        activity.onBackPressed()
    }

    override fun failure(message: String) {
        ProgressDialog.dismiss()
        Utils.snackBar(activity, message)
    }
}
