/*
 * Response handlers for ProfileActivity's server calls. On success, each callback updates the
 * activity's state (fleetInfo, progress flags or navigation), and on failure it shows the server
 * message in a snackbar. The picture-upload and profile-update handlers first copy their changes
 * into activity.fleetInfo and then persist that object through keepFleetInfo, so the stored
 * account and the in-memory account agree.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/** Keeps the changed account on the phone as well. */
private fun ProfileActivity.keepFleetInfo() {
    // The same object goes to storage and to AppManager, so this must run after fleetInfo has been
    // changed; called earlier, it would store the old values.
    Dependencies.saveFleetInfo(this, fleetInfo)
    AppManager.getInstance().fleetInfo = fleetInfo
}

/** The account is gone on the server: end the session on the phone. */
class DeleteAccountCallback(private val activity: ProfileActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        // The progress dialog is dismissed on both outcomes.
        ProgressDialog.dismiss()
        AppManager.getInstance().logout(activity)
    }

    override fun failure(message: String) {
        ProgressDialog.dismiss()
        Utils.snackBar(activity, message)
    }
}

/** The server's URL of the uploaded picture becomes the account's. */
class ProfilePicUploadCallback(private val activity: ProfileActivity, private val userImage: String) :
    ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        // done clears isProfileUpdating and hides the spinner on both outcomes, so the screen is
        // never left marked as updating.
        done()
        // When the response carries no "fleet_image" string, the userImage passed to the
        // constructor is used instead; a null fleetInfo skips the assignment.
        activity.fleetInfo?.fleet_image = t.getDataString("fleet_image") ?: userImage
        activity.keepFleetInfo()
        Utils.snackBar(activity, t.message ?: "", 1)
    }

    override fun failure(message: String) {
        done()
        Utils.snackBar(activity, message)
    }

    private fun done() {
        activity.isProfileUpdating = false
        activity.loadingSpinner.visibility = View.GONE
    }
}

/** Saved name, phone and team become the account's and the screen leaves edit mode. */
class ProfileUpdateCallback(private val activity: ProfileActivity, private val name: String, private val phone: String) :
    ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        activity.isProfileUpdating = false
        activity.fleetInfo?.let {
            it.name = name
            it.phone = phone
            // The team name is taken from the team field only when the account shows teams.
            if (it.showTeam()) it.team_name = Utils.get(activity.metTeam)
        }
        activity.keepFleetInfo()
        activity.performCancelAction()
        Utils.snackBar(activity, t.message ?: "", 1)
    }

    override fun failure(message: String) {
        // Only the flag is reset on failure; edit mode stays, so the entered values remain for
        // another try.
        activity.isProfileUpdating = false
        Utils.snackBar(activity, message)
    }
}

/** Opens the sign-up details with the template the server answered. */
class SignupDataCallback(private val activity: ProfileActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        val bundle = Bundle()
        // The account travels as a Parcelable, and the template falls back to an empty list when
        // the response has none.
        bundle.putParcelable(FleetInfo::class.java.name, activity.fleetInfo)
        bundle.putSerializable(VerificationActivity.SIGNUP_TEMPLATE,
            t.toResponseModel(UniversalPojo::class.java).signup_template ?: ArrayList<CustomField>())
        // Request code 508 tags the result that VerificationActivity returns to ProfileActivity.
        Transition.transitForResult(activity, VerificationActivity::class.java, 508, bundle)
    }

    override fun failure(message: String) = Utils.snackBar(activity, message)
}

class TeamAndTagsCallback(private val activity: ProfileActivity) : ResponseResolver<CommonResponse>(activity) {
    /**
     * setTeams receives the whole parsed response model.
     */
    override fun success(t: CommonResponse) = activity.setTeams(t.toResponseModel(UniversalPojo::class.java))

    override fun failure(message: String) = Utils.snackBar(activity, message)
}
