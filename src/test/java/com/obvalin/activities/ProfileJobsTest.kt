/*
 * Tests the profile screen and the sign-up details screen it opens, against a local backend whose
 * records hold two teams, a template of two image fields (one required, one read-only) and one
 * account. Before each activity is built, signIn saves the token, account and agent rules, so the
 * screen can read them when it is created. Network answers are awaited with waitUntil. Pictures
 * are real JPEGs from jpegFile: either written through the camera intent's output URI or returned
 * as a file URI from a gallery pick. NATIVE graphics mode gives real bitmap decoding and
 * compression, and the FileProvider path cache is emptied before each test.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.backend
import com.obvalin.forgetEarlierClicks
import com.obvalin.jpegFile
import com.obvalin.resetFileProviderPaths
import com.obvalin.model.FleetInfo
import com.obvalin.signIn
import com.obvalin.snackbarText
import com.obvalin.type
import com.obvalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfileJobsTest {
    /**
     * The id_proof field already holds one uploaded image, stored as a JSON array string of URLs;
     * licence is read_only, so its add control must stay hidden.
     */
    private val records = """{"teams": ["North", "South"],
        "template": [{"label": "id_proof", "display_name": "ID proof", "data_type": "image", "required": 1},
            {"label": "licence", "display_name": "Licence", "data_type": "image", "read_only": 1}],
        "accounts": [{"login_id": "ana", "password": "secret1", "name": "Ana Lee", "phone": "9876543210", "email": "",
        "fleet_id": "7", "access_token": "tok", "registration_status": 2, "fleet_Signup": 1, "show_team": 1,
        "team_name": "South", "average_rating": 4.5, "fleet_data": {"id_proof": "[\"http://127.0.0.1:8187/files/old.jpg\"]"}}]}"""

    /**
     * The same account as the backend's record, so the screen and the server agree before any
     * edit.
     */
    private fun fleet() = FleetInfo().apply {
        fleet_id = "7"; access_token = "tok"; name = "Ana Lee"; phone = "9876543210"; email = ""
        fleet_Signup = 1; show_team = 1; team_name = "South"; average_rating = 4.5f; registration_status = 2
    }

    @Before
    fun freshFileProvider() = resetFileProviderPaths()

    /**
     * Saves the session before building the activity, so the screen sees the account and rules
     * when it is created; with rules null, no agent rules are saved.
     */
    private fun profile(fleetInfo: FleetInfo = fleet(), rules: String? = null): ProfileActivity {
        signIn(fleetInfo, rules)
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java)
            .putExtra(FleetInfo::class.java.name, fleetInfo)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
    }

    /**
     * Reads through the window's decor view; the View overload reads inside any single view, such
     * as one custom field row.
     */
    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun showsTheAccountWithTeamRatingAndSubscription() {
        backend(records)
        // A plan with a task count of -1; the assertions below expect the dates shown as day,
        // month and year without the time, and -1 shown as Unlimited.
        val plan = FleetInfo.SubscriptionPlan().apply {
            startDate = "2026-12-01 12:00:00"; endDate = "2026-12-31 12:00:00"; tasksCount = -1; planName = "Gold"
        }
        val activity = profile(fleet().apply { fleetType = 2; subscriptionPlan = plan })
        assertEquals("Ana Lee", text(activity, R.id.metName))
        assertEquals("9876543210", text(activity, R.id.metPhone))
        // The account's email is empty, and the field shows the word Email as its text.
        assertEquals("Email", text(activity, R.id.metEmail))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llTeams).visibility)
        assertEquals(4.5f, activity.findViewById<AppCompatRatingBar>(R.id.rating_bar).rating)
        assertEquals("01 Dec 2026 - 31 Dec 2026", text(activity, R.id.etPlanValidity))
        assertEquals("Unlimited", text(activity, R.id.etTaskCount))
        assertEquals("Gold", text(activity, R.id.etPlanName))
        // Teams come from the network: the spinner gets an adapter only once they arrive, and
        // after that the team field shows the account's team.
        waitUntil { activity.findViewById<Spinner>(R.id.spnTeams).adapter != null }
        assertEquals("South", text(activity, R.id.metTeam))
    }

    @Test
    fun agentRulesHideTheEditAndPictureControlsAndZeroRatingIsHidden() {
        backend(records)
        // Rules turn off picture and data updates, and a rating of 0 with show_team 0 should hide
        // the rating bar and the teams row.
        val activity = profile(fleet().apply { average_rating = 0f; show_team = 0 },
            """{"update_profile_pic": 0, "update_profile_data": 0}""")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llEdit).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlProfileEdit).visibility)
        // The picture area itself also stops taking taps, not only the edit icon.
        assertFalse(activity.findViewById<View>(R.id.profileRl).isClickable)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rating_bar).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llTeams).visibility)
    }

    @Test
    fun editSavesNamePhoneAndTeamOnTheServer() {
        val backend = backend(records)
        val activity = profile()
        // Waits for the teams, so that the spinner has entries to select.
        waitUntil { activity.findViewById<Spinner>(R.id.spnTeams).adapter != null }
        click(activity, R.id.llEdit)
        activity.type(R.id.metName, "Ana Maria Lee"); activity.type(R.id.metPhone, "9123456780")
        // Position 0 is the first team; the spinner's listener fills the team field
        // asynchronously, hence the wait that follows.
        activity.findViewById<Spinner>(R.id.spnTeams).setSelection(0)
        waitUntil { text(activity, R.id.metTeam) == "North" }
        // Done sends the update; edit mode ends when the answer comes, which shows as llEdit being
        // visible again.
        click(activity, R.id.btnDoneEditing)
        waitUntil { activity.findViewById<View>(R.id.llEdit).visibility == View.VISIBLE }
        val account = backend.account("ana")!!
        assertEquals("Ana Maria Lee", account.get("name").asString)
        // The backend stored as the last name everything after the first word of the full name, so
        // the name was sent split at its first space.
        assertEquals("Maria Lee", account.get("last_name").asString)
        assertEquals("9123456780", account.get("phone").asString)
        assertEquals("North", account.get("team_name").asString)
        assertEquals("Ana Maria Lee", text(activity, R.id.metName))
        // The edited account was also saved on the phone, not only shown.
        assertEquals("Ana Maria Lee", Dependencies.getFleetInfo(activity)!!.name)
    }

    @Test
    fun unchangedEditLeavesEditModeWithoutACall() {
        backend(records)
        // With nothing changed, Done leaves edit mode at once, and isProfileUpdating staying false
        // shows no request was started.
        val activity = profile(fleet().apply { show_team = 0 })
        click(activity, R.id.llEdit)
        click(activity, R.id.btnDoneEditing)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llEdit).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnDoneEditing).visibility)
        assertFalse(activity.isProfileUpdating)
    }

    @Test
    fun passwordRulesAndAWrongOldPassword() {
        backend(records)
        val activity = profile(fleet().apply { show_team = 0 })
        click(activity, R.id.llEdit)
        // Types the three password fields, taps Done, and returns the error set on the retype
        // field, or null once the local checks pass.
        fun attempt(old: String, new: String, retype: String): String? {
            activity.type(R.id.metPassword, old); activity.type(R.id.metNewPassword, new); activity.type(R.id.metRetypePassword, retype)
            click(activity, R.id.btnDoneEditing)
            return activity.findViewById<EditText>(R.id.metRetypePassword).error?.toString()
        }
        // Each case breaks one rule in turn: an empty new password, a new password equal to the
        // old one, fewer than 6 characters, and a retype that does not match.
        assertEquals("Required", attempt("secret1", "", ""))
        assertEquals("Use a password other than the current one", attempt("secret1", "secret1", "secret1"))
        assertEquals("Password must be at least 6 characters", attempt("secret1", "abc12", "abc12"))
        assertEquals("Passwords do not match", attempt("secret1", "secret2", "secret3"))
        // Clears the last error, so a null result below means the local checks passed rather than
        // an error left over.
        activity.findViewById<EditText>(R.id.metRetypePassword).error = null
        // A wrong old password passes the local checks, so the refusal comes from the server as a
        // snackbar.
        assertNull(attempt("wrong1", "secret2", "secret2"))
        waitUntil { snackbarText(activity) != null }
        assertEquals("Wrong old password", snackbarText(activity))
    }

    @Test
    fun cameraPictureIsCompressedShownAndUploaded() {
        val backend = backend(records)
        val activity = profile()
        // Tapping the picture opens a chooser dialog with camera and gallery buttons.
        click(activity, R.id.profileRl)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCamera).performClick()
        takePicture(activity)
        waitUntil { !activity.isProfileUpdating }
        // The screen's account now holds the URL the backend returned for the upload, the same URL
        // the backend stored on the account.
        val url = activity.fleetInfo!!.fleet_image
        assertTrue(url.startsWith("http://127.0.0.1:8187/files/"))
        assertEquals(url, backend.account("ana")!!.get("fleet_image").asString)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_spinner).visibility)
    }

    @Test
    fun galleryPictureIsUploaded() {
        val backend = backend(records)
        val activity = profile()
        click(activity, R.id.profileRl)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnGallery).performClick()
        // The gallery pick is started for a result; the test answers it with RESULT_OK and a file
        // URI of a real JPEG as the picked data.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(302, pick.requestCode)
        val picked = Uri.fromFile(jpegFile(File(activity.cacheDir, "gallery/photo.jpg")))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Done once the backend holds an image and the screen has stopped updating.
        waitUntil { backend.account("ana")!!.get("fleet_image") != null && !activity.isProfileUpdating }
    }

    /** The device's camera, played by the host: it writes a real picture where it is asked to. */
    private fun takePicture(activity: Activity) {
        // The capture intent must name an output URI. The picture is copied there through the
        // content resolver, which resolves the FileProvider URI to the app's file, and then
        // RESULT_OK is returned with no data, as a camera that writes to the given output does.
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        jpegFile(File(activity.cacheDir, "host.jpg")).inputStream().use { input ->
            activity.contentResolver.openOutputStream(output)!!.use { input.copyTo(it) }
        }
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
    }

    /** Opens the sign-up details from the profile, as the server's template has them. */
    private fun signupDetails(profile: ProfileActivity): Pair<VerificationActivity, Intent> {
        // The details screen is started only after the template answer arrives, so the test waits
        // for it with peek before popping it.
        click(profile, R.id.rlSignupdetails)
        waitUntil { shadowOf(profile).peekNextStartedActivityForResult() != null }
        val open = shadowOf(profile).nextStartedActivityForResult
        assertEquals(508, open.requestCode)
        // Builds the started screen from that same intent and returns the intent too, so that its
        // result can later be delivered back to the profile.
        return Robolectric.buildActivity(VerificationActivity::class.java, open.intent).setup().get() to open.intent
    }

    @Test
    fun signupDetailsAddUploadDeleteAndSaveImagesThenReopenShowsThem() {
        val backend = backend(records)
        val profile = profile()
        val (activity, open) = signupDetails(profile)
        val fields = activity.findViewById<LinearLayout>(R.id.llCustomFields)
        val idProof = fields.getChildAt(0)
        // The required field's label ends in an asterisk, and its one stored image is the only row
        // of its list.
        assertEquals("ID proof*", text(idProof, R.id.tvCustomFieldLabel))
        assertEquals(1, idProof.findViewById<RecyclerView>(R.id.rvImages).adapter!!.itemCount)
        assertEquals("Licence", text(fields.getChildAt(1), R.id.tvCustomFieldLabel))
        // The read-only field hides its add control.
        assertEquals(View.GONE, fields.getChildAt(1).findViewById<View>(R.id.rlAddImages).visibility)

        // Adds an image through the camera: the screen starts CameraActivity for a result, the
        // test builds it, lets takePicture act as the device camera, and hands CameraActivity's
        // result code and intent back to the details screen.
        idProof.findViewById<View>(R.id.rlAddImages).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnCamera).performClick()
        val toCamera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(512, toCamera.requestCode)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, toCamera.intent).setup().get()
        takePicture(camera)
        shadowOf(activity).receiveResult(toCamera.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
        // customFieldPosition is the field being edited; its fleet_data is the JSON array string
        // of that field's image URLs.
        val field = activity.customFieldPosition!!
        // One comma means two entries, and waiting until no entry reads null means the upload for
        // the new entry has finished.
        waitUntil { field.fleet_data!!.count { it == ',' } == 1 && !field.fleet_data!!.contains("null") }

        idProof.findViewById<View>(R.id.rlAddImages).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnGallery).performClick()
        val toGallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(563, toGallery.requestCode)
        val picked = Uri.fromFile(jpegFile(File(activity.cacheDir, "gallery/photo.jpg")))
        shadowOf(activity).receiveResult(toGallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Three entries once the gallery image has been uploaded as well.
        waitUntil { field.fleet_data!!.count { it == ',' } == 2 && !field.fleet_data!!.contains("null") }
        val urls = com.google.gson.Gson().fromJson(field.fleet_data, Array<String>::class.java)
        // Every new URL serves non-empty bytes from the backend, so both files really reached it;
        // the first entry is the old image.
        assertTrue(urls.drop(1).all { it.startsWith("http://127.0.0.1:8187/files/") && java.net.URL(it).readBytes().isNotEmpty() })

        val images = idProof.findViewById<RecyclerView>(R.id.rvImages)
        // RecyclerView creates view holders only after a measure and layout pass; without them
        // findViewHolderForAdapterPosition returns null.
        images.measure(0, 0); images.layout(0, 0, 1000, 200)
        // Deleting the first (old) image must drop it from the field's array at once on the phone,
        // before anything is saved.
        images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivDelete).performClick()
        assertEquals(com.google.gson.Gson().toJson(urls.drop(1)), field.fleet_data)

        // Save sends the fields and, on success, finishes with RESULT_OK; the test passes that
        // result on to the profile as the system would.
        click(activity, R.id.btnSave)
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        shadowOf(profile).receiveResult(open, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertEquals("Ana Lee", profile.fleetInfo!!.name)
        // Utils.isClickable ignores a second tap that comes too soon after the last one, so the
        // last click is forgotten to let the reopening tap through.
        forgetEarlierClicks()
        val reopened = signupDetails(profile).first.findViewById<LinearLayout>(R.id.llCustomFields).getChildAt(0)
        // After reopening, the field shows two images, and the backend holds the same array that
        // was on the phone.
        assertEquals(2, reopened.findViewById<RecyclerView>(R.id.rvImages).adapter!!.itemCount)
        assertEquals(com.google.gson.Gson().toJson(urls.drop(1)), backend.account("ana")!!.getAsJsonObject("fleet_data").get("id_proof").asString)
    }

    @Test
    fun signupDetailsWithAMandatoryFieldEmptiedAreNotSent() {
        val backend = backend(records)
        val (activity, _) = signupDetails(profile())
        // The first image list in the screen belongs to the required id_proof field.
        val images = activity.findViewById<RecyclerView>(R.id.rvImages)
        images.measure(0, 0); images.layout(0, 0, 1000, 200)
        // Deleting its only image leaves the required field empty.
        images.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivDelete).performClick()
        click(activity, R.id.btnSave)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Please enter the required fields", snackbarText(activity))
        // Sleeping and then idling again gives a late request or finish time to show, so the
        // checks below prove nothing was sent, not merely that it was not sent yet.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        assertEquals("[\"http://127.0.0.1:8187/files/old.jpg\"]", backend.account("ana")!!.getAsJsonObject("fleet_data").get("id_proof").asString)
    }

    /** The question of the dialog the tap opened stands in the middle of its full-screen window. */
    private fun assertCentred(dialog: android.app.Dialog) {
        // Idles first so the dialog's layout is complete before any position is read.
        shadowOf(Looper.getMainLooper()).idle()
        // The title's parent is the box holding the question; its centre in window coordinates
        // must match the centre of the dialog's decor view, within one pixel on each axis.
        val box = dialog.findViewById<View>(R.id.tvTitle).parent as View
        val at = IntArray(2).also { box.getLocationInWindow(it) }
        val screen = dialog.window!!.decorView
        assertEquals(screen.width / 2f, at[0] + box.width / 2f, 1f)
        assertEquals(screen.height / 2f, at[1] + box.height / 2f, 1f)
    }

    /** Confirms the dialog the tap opened; the session ends and the entry screen opens. */
    private fun confirmAndLeave(activity: ProfileActivity, id: Int, check: (android.app.Dialog) -> Unit = {}) {
        click(activity, id)
        check(ShadowDialog.getLatestDialog())
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOk).performClick()
        // The entry screen opens only after the server answers, hence the wait.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(SignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The session is gone from each place it was kept: the saved token is an empty string, no
        // account is saved, and AppManager's in-memory account is null.
        assertEquals("", Dependencies.getAccessToken(activity))
        assertNull(Dependencies.getFleetInfo(activity))
        assertNull(AppManager.getInstance().fleetInfo)
    }

    @Test
    fun deleteAccountAfterConfirmationRemovesItOnServerAndPhone() {
        val backend = backend(records)
        // Delete also checks that its confirmation dialog is centred before confirming.
        confirmAndLeave(profile(), R.id.btnDeleteAccount, ::assertCentred)
        // Deleting removes the whole account from the backend, while logout below only drops its
        // access token.
        assertNull(backend.account("ana"))
    }

    @Test
    fun logoutEndsTheSessionOnServerAndPhone() {
        val backend = backend(records)
        confirmAndLeave(profile(), R.id.tvLogout)
        assertNull(backend.account("ana")!!.get("access_token"))
    }
}
