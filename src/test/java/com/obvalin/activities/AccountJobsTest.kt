/*
 * Drives the sign-up, OTP and logout screens under Robolectric against a local backend loaded from
 * a JSON record string, with Play services reported present through the shadow. Each test builds
 * an activity, types into its fields, clicks, and then runs the main looper with waitUntil until a
 * network answer changes the screen: a snackbar appears, a button frees up or a next activity is
 * started. Most tests use the pending record, which holds one account at registration status 1
 * with a known code. Each test checks both sides: the intent the screen started or the account as
 * the backend now holds it, and what Dependencies saved on the phone.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mukesh.countrypicker.CountryPicker
import com.obvalin.R
import com.obvalin.ShadowPlayServicesPresent
import com.obvalin.appdata.Dependencies
import com.obvalin.backend
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.snackbarText
import com.obvalin.type
import com.obvalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesPresent::class])
class AccountJobsTest {
    /**
     * The one account the backend holds: its login_id makes "ana" a taken username, its
     * registration status 1 is what a right code moves to 2, and its otp is the code typed in the
     * OTP tests.
     */
    private val pending = """{"accounts": [{"login_id": "ana", "name": "Ana", "fleet_id": "7", "access_token": "tok",
        "registration_status": 1, "otp": "1234", "fleet_signup_otp_message": "Code sent"}]}"""

    /**
     * Fills every sign-up field with valid values, with matching passwords, so each test varies
     * only the username or what it overwrites afterwards.
     */
    private fun fillSignUp(activity: Activity, userName: String) {
        activity.type(R.id.metFirstName, "Ana"); activity.type(R.id.metLastName, "Lee"); activity.type(R.id.metUserName, userName)
        activity.type(R.id.metEmail, "ana@example.com"); activity.type(R.id.metPhone, "9876543210")
        activity.type(R.id.metPassword, "secret1"); activity.type(R.id.metConfirmPassword, "secret1")
    }

    /**
     * Waits until the activity has started something, then pops it (nextStartedActivity removes it
     * from the queue, unlike peek) and fails unless it targets the expected class; the intent is
     * returned so callers can read its extras.
     */
    private fun <T : Activity> nextActivity(activity: Activity, expected: Class<T>): Intent {
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(expected.name, next.component!!.className)
        return next
    }

    /**
     * Opens the OTP screen the way a finished sign-up reaches it: an access token saved on the
     * phone and the account passed as a parcelable extra keyed by FleetInfo's class name. With
     * turned set, recreate() puts the screen through a configuration change, so the test also
     * covers state that is restored.
     */
    private fun otpScreen(fleetInfo: FleetInfo, turned: Boolean = false): OTPActivity {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        Dependencies.saveAccessToken(context, "tok")
        val intent = Intent(context, OTPActivity::class.java).putExtra(FleetInfo::class.java.name, fleetInfo)
        val controller = Robolectric.buildActivity(OTPActivity::class.java, intent).setup()
        return (if (turned) controller.recreate() else controller).get()
    }

    /**
     * An account holding only a name and registration status 1; a null name leads to the branch
     * tested last, where the screen fetches the account again.
     */
    private fun named(name: String?) = FleetInfo().apply { this.name = name; registration_status = 1 }

    @Test
    fun signUpWithPickedCountryCreatesTheAccountAndOpensTheOtpScreen() {
        // No accounts at all, so the username is free and the backend creates the account.
        val backend = backend("""{"accounts": []}""")
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        fillSignUp(activity, "ana.lee")
        activity.findViewById<View>(R.id.rlCountryCode).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The picker is a fragment found by its tag; its rows are taken from the AlertDialog's own
        // list when it has one, otherwise findList searches the dialog's view tree.
        val picker = activity.supportFragmentManager.findFragmentByTag("COUNTRY_PICKER") as CountryPicker
        val list = (picker.dialog as androidx.appcompat.app.AlertDialog).listView ?: findList(picker.dialog!!.window!!.decorView)
        // Picks the row by its shown text rather than by index, so the order of countries in the
        // list does not matter.
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it) == "India (+91)" })
        activity.findViewById<Button>(R.id.btnSignUp).performClick()
        val next = nextActivity(activity, OTPActivity::class.java)
        assertEquals("Ana Lee", next.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.name)
        // The backend stored the picked dial code on the new account, which shows the choice was
        // sent with the sign-up request.
        assertEquals("+91", backend.account("ana.lee")!!.get("country_code").asString)
        // the device token fetch ended in the code's own "Not Found" branch, and sign-up waited for it
        assertEquals("Not Found", Dependencies.getDeviceToken(activity))
    }

    @Test
    fun takenUsernameShowsTheServersMessageAndFreesTheButton() {
        // "ana" already exists in the pending record, so the backend refuses the sign-up.
        backend(pending)
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        fillSignUp(activity, "ana")
        val button = activity.findViewById<Button>(R.id.btnSignUp)
        button.performClick()
        waitUntil { snackbarText(activity) != null }
        assertEquals("Username already taken", snackbarText(activity))
        // After the refusal the button has its idle label back and takes clicks again.
        assertEquals("Sign up", button.text.toString())
        assertTrue(button.isClickable)
    }

    @Test
    fun invalidFieldShowsItsMessage() {
        // No backend is started here, so both messages are field errors that the screen sets on
        // its own.
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        // The space makes the username break the format rule, so the first click must put that
        // message on the username field.
        fillSignUp(activity, "ana lee")
        activity.findViewById<Button>(R.id.btnSignUp).performClick()
        assertEquals("3 to 30 letters, digits, dots or underscores", activity.findViewById<EditText>(R.id.metUserName).error.toString())
        // The username is valid now, but the confirmation differs from the password only in the
        // case of one letter, so the match check must compare case by case.
        activity.type(R.id.metUserName, "ana"); activity.type(R.id.metConfirmPassword, "Secret1")
        activity.findViewById<Button>(R.id.btnSignUp).performClick()
        assertEquals("Passwords do not match", activity.findViewById<EditText>(R.id.metConfirmPassword).error.toString())
    }

    @Test
    fun typedCodeMovesTheFocusAndTheRightCodeSignsIn() {
        val backend = backend(pending)
        // turned = true makes the code boxes run on a screen recreated after a configuration
        // change.
        val activity = otpScreen(named("Ana"), turned = true)
        // One digit in a box must move focus to the next one; the fourth digit submits the code,
        // since no Verify tap follows.
        activity.type(R.id.etOTP1, "1")
        assertTrue(activity.findViewById<EditText>(R.id.etOTP2).hasFocus())
        activity.type(R.id.etOTP2, "2"); activity.type(R.id.etOTP3, "3"); activity.type(R.id.etOTP4, "4")
        val next = nextActivity(activity, ProfileActivity::class.java)
        assertEquals("Ana", next.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.name)
        assertEquals("Ana", Dependencies.getFleetInfo(activity)!!.name)
        // A right code made the backend raise the account from registration status 1 to 2.
        assertEquals(2, backend.account("ana")!!.get("registration_status").asInt)
    }

    @Test
    fun wrongOrStaleCodeIsRefusedAndResendMakesANewOne() {
        val backend = backend(pending)
        val activity = otpScreen(named("Ana"))
        // Resend makes the backend issue a new code, so "1234" becomes stale; waiting for lastCode
        // ensures the resend was answered before the old code is typed.
        activity.findViewById<TextView>(R.id.tvResendOTP).performClick()
        waitUntil { backend.lastCode("ana") != null }
        "1234".forEachIndexed { i, c -> activity.type(listOf(R.id.etOTP1, R.id.etOTP2, R.id.etOTP3, R.id.etOTP4)[i], c.toString()) }
        waitUntil { snackbarText(activity) == "Invalid verification code" }
        val verify = activity.findViewById<Button>(R.id.btnVerify)
        assertEquals("Verify", verify.text.toString())
        // After the refusal, both Verify and resend accept taps again, and no screen was opened.
        assertTrue(verify.isClickable && activity.findViewById<TextView>(R.id.tvResendOTP).isClickable)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun logoutAfterConfirmationEndsTheSessionOnServerAndPhone() {
        val backend = backend(pending)
        val activity = otpScreen(named("Ana"))
        // Logout first asks in a dialog; btnOk in the latest dialog confirms.
        activity.findViewById<TextView>(R.id.tvLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnOk).performClick()
        nextActivity(activity, SignUpActivity::class.java)
        // The backend cleared the account's access token, and the phone's saved token is now the
        // empty string.
        assertNull(backend.account("ana")!!.get("access_token"))
        assertEquals("", Dependencies.getAccessToken(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun registrationStatusWithoutNamedFleetLogsInAgainWithTheAccessToken() {
        // The backend now holds the account at status 2, while the screen is given an account with
        // no name.
        backend(pending.replace("\"registration_status\": 1", "\"registration_status\": 2"))
        val activity = otpScreen(named(null))
        // Calls the status handler directly with status 2; since the account it holds has no name,
        // the screen logs in again with the saved access token and opens the profile with the name
        // the server returns.
        activity.updateRegistrationStatus(AppNotification(2))
        val next = nextActivity(activity, ProfileActivity::class.java)
        assertEquals("Ana", next.getParcelableExtra<FleetInfo>(FleetInfo::class.java.name)!!.name)
    }

    /**
     * Depth-first search for the first ListView under a view: a subtree without one throws,
     * runCatching turns that into null so the search moves to the next child, and first() throws
     * when no child has one.
     */
    private fun findList(view: View): ListView = when (view) {
        is ListView -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence()
            .mapNotNull { runCatching { findList(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }
}
