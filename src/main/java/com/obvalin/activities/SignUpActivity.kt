/*
 * Runs the account sign-up screen. It collects names, username, email, phone, dial code and
 * password, checks them locally, then sends them through RestClient. A button click, or Done on
 * the confirm-password keyboard, leads to attemptSignUp, then registerUserOnServer.
 * registerUserOnServer first calls evaluateLoginStatus, which checks the network, Play Services
 * and the FCM device token. When the token is missing, the NO_DEVICE_TOKEN result is kept in
 * registrationStatus, and onTokenReceived restarts registration once a token arrives. A camera
 * photo comes back through onActivityResult and is shown as the circular profile image. The dial
 * code starts from the SIM's country and can be changed with the CountryPicker.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.mukesh.countrypicker.Country
import com.mukesh.countrypicker.CountryPicker
import com.mukesh.countrypicker.CountryPickerListener
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.fcm.FCMTokenInterface
import com.obvalin.fcm.MyFirebaseInstanceId
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils
import java.io.IOException

/**
 * The activity itself handles clicks, country selection, the keyboard action and FCM token
 * callbacks, so all these events come back to this one instance.
 */
class SignUpActivity : BaseActivity(), View.OnClickListener, CountryPickerListener, TextView.OnEditorActionListener, FCMTokenInterface {
    private val TAG = SignUpActivity::class.java.name
    private lateinit var metFirstName: MaterialEditText
    private lateinit var metLastName: MaterialEditText
    private lateinit var metUserName: MaterialEditText
    private lateinit var metEmail: MaterialEditText
    private lateinit var metPhone: MaterialEditText
    private lateinit var metPassword: MaterialEditText
    private lateinit var metConfirmPassword: MaterialEditText
    private var imageUtils: ImageUtils? = null
    lateinit var tvSignIn: TextView
    lateinit var btnSignUp: Button
    private lateinit var profileImg: ImageView
    /**
     * Whether the password field currently shows plain text; each click on the field flips it.
     */
    private var isPasswordShowing = false
    private var isConfirmPasswordShowing = false
    private lateinit var tvCountryCode: TextView
    private var countryPicker: CountryPicker? = null
    /**
     * Result of the last evaluateLoginStatus run; onTokenReceived reads it to decide whether a
     * sign-up is waiting for a token.
     */
    private var registrationStatus: Constants.LoginStatus? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)
        metEmail = findViewById(R.id.metEmail)
        profileImg = findViewById(R.id.profileImg)

        tvCountryCode = findViewById(R.id.tvCountryCode)
        countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
        countryPicker?.setCountriesList(Utils.getCountryList())
        countryPicker?.setListener(this)
        val country = Country.getCountryFromSIM(this)
        // Falls back to "+1" when no country can be read from the SIM.
        tvCountryCode.text = if (country != null) country.dialCode else "+1"

        metPhone = findViewById(R.id.metPhone)
        metPassword = findViewById(R.id.metPassword)
        val profileRl = findViewById<RelativeLayout>(R.id.profileRl)
        metConfirmPassword = findViewById(R.id.metConfirmPassword)
        metFirstName = findViewById(R.id.metFirstName)
        metLastName = findViewById(R.id.metLastName)
        metUserName = findViewById(R.id.metUserName)
        imageUtils = ImageUtils(this)
        // Lets the keyboard's Done action on the last field reach onEditorAction.
        metConfirmPassword.setOnEditorActionListener(this)
        val tvTAndC = findViewById<TextView>(R.id.tvTAndC)
        // Builds the terms line from two separately coloured spans joined by a space; onClick
        // opens the terms URL for this view.
        tvTAndC.run {
            append(getColoredString(Restring.getString(this@SignUpActivity, R.string.read_and_accept), ContextCompat.getColor(this@SignUpActivity, R.color.text_color_30)))
            append(" ")
            append(getColoredString(Restring.getString(this@SignUpActivity, R.string.t_and_c), ContextCompat.getColor(this@SignUpActivity, R.color.accent)))
        }
        tvSignIn = findViewById(R.id.tvSignIn)
        tvSignIn.run {
            append(getColoredString(Restring.getString(this@SignUpActivity, R.string.have_an_account), ContextCompat.getColor(this@SignUpActivity, R.color.text_color_30)))
            append(getColoredString(" " + Restring.getString(this@SignUpActivity, R.string.sign_in), ContextCompat.getColor(this@SignUpActivity, R.color.accent)))
        }
        btnSignUp = findViewById(R.id.btnSignUp)
        // onClick dispatches by view id for these five views.
        Utils.setOnClickListener(this, tvSignIn, btnSignUp, tvTAndC, findViewById<View>(R.id.rlCountryCode), profileRl)
        setPasswordListener()
        setConfirmPasswordListener()
        // Must run after btnSignUp is assigned, because it sets the button's text, and reading an
        // unset lateinit field throws.
        setStrings()
    }

    private fun setStrings() {
        val tvSignInText = findViewById<TextView>(R.id.tvSignInText)
        tvSignInText.text = Restring.getString(this, R.string.sign_up_heading)
        metFirstName.setHint(Restring.getString(this, R.string.first_name))
        metLastName.setHint(Restring.getString(this, R.string.last_name))
        metUserName.setHint(Restring.getString(this, R.string.username_text))
        metEmail.setHint(Restring.getString(this, R.string.your_email))
        metPhone.setHint(Restring.getString(this, R.string.your_phone))
        metPassword.setHint(Restring.getString(this, R.string.password_hint))
        metConfirmPassword.setHint(Restring.getString(this, R.string.confirm_password_text))
        metFirstName.setFloatingLabelText(Restring.getString(this, R.string.first_name))
        metLastName.setFloatingLabelText(Restring.getString(this, R.string.last_name))
        metUserName.setFloatingLabelText(Restring.getString(this, R.string.username_text))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.your_email))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.your_phone))
        metPassword.setFloatingLabelText(Restring.getString(this, R.string.password_hint))
        metConfirmPassword.setFloatingLabelText(Restring.getString(this, R.string.confirm_password_text))
        btnSignUp.text = Restring.getString(this, R.string.sign_up)
    }

    /**
     * Clicking the field toggles visibility. Showing drops the password variation so the input
     * type is plain TYPE_CLASS_TEXT; hiding adds it back. Each branch swaps the end icon and moves
     * the cursor to the end of the text after the input type changes.
     */
    private fun setPasswordListener() {
        metPassword.setOnClickListener {
            val textLength: Int
            if (isPasswordShowing) {
                isPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                textLength = metPassword.text!!.length
                metPassword.setSelection(textLength)
            } else {
                isPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT
                textLength = metPassword.text!!.length
                metPassword.setSelection(textLength)
            }
        }
    }

    /**
     * Same toggle as setPasswordListener, but for the confirm field with its own flag, so the two
     * fields show or hide independently.
     */
    private fun setConfirmPasswordListener() {
        metConfirmPassword.setOnClickListener {
            val textLength: Int
            if (isConfirmPasswordShowing) {
                isConfirmPasswordShowing = false
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_show, 0, metConfirmPassword)
                metConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                textLength = metConfirmPassword.text!!.length
                metConfirmPassword.setSelection(textLength)
            } else {
                isConfirmPasswordShowing = true
                ViewUtils.setCompoundDrawables(0, 0, R.drawable.ic_password_hide, 0, metConfirmPassword)
                metConfirmPassword.inputType = InputType.TYPE_CLASS_TEXT
                textLength = metConfirmPassword.text!!.length
                metConfirmPassword.setSelection(textLength)
            }
        }
    }

    /**
     * compressImage returns a path or null. On null a snackbar is shown and the current profile
     * image stays as it is.
     */
    private fun compressAndSaveImageBitmap() {
        val imagePath = imageUtils!!.compressImage()
        if (imagePath == null) {
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0)
            return
        }
        PicassoUtils.loadCircularImage(imagePath, profileImg, R.mipmap.profile_placeholder)
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled camera or gallery returns nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // image captured with the camera
                301 -> {
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_camera")
                }
                // image picked from the gallery
                302 -> {
                    try {
                        // The picked URI is first copied into ImageUtils' working file, so
                        // compressAndSaveImageBitmap can read it the same way as a camera capture.
                        imageUtils!!.copyFileFromUri(data!!.data)
                        compressAndSaveImageBitmap()
                        appManager.logFirebaseEvent("profile_image_gallery")
                    } catch (e: IOException) {
                        e.printStackTrace()
                        Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), findViewById(R.id.rlParent), 0)
                    }
                }
            }
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.profileRl -> {
                Utils.hideSoftKeyboard(this)
                // The request code set here must match the 301 branch in onActivityResult for the
                // captured photo to be processed.
                imageUtils!!.cameraRequestCode = 301
                imageUtils!!.startCamera()
            }
            R.id.tvSignIn -> performBackAction()
            R.id.btnSignUp -> attemptSignUp()
            R.id.tvTAndC -> Utils.redirectUserToUrl(this, Restring.getString(this@SignUpActivity, R.string.t_and_c_url))
            R.id.rlCountryCode -> {
                Utils.hideSoftKeyboard(this, tvCountryCode)
                // Rebuilds the picker with the same list and listener if it is null, so show is
                // never called on an unset picker.
                if (countryPicker == null) {
                    countryPicker = CountryPicker.newInstance(getString(R.string.select_country))
                    countryPicker?.setCountriesList(Utils.getCountryList())
                    countryPicker?.setListener(this)
                }
                countryPicker?.show(supportFragmentManager, "COUNTRY_PICKER")
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first failure marks that field and stops. Empty fields
     * come first, then username, email, phone, password length and finally a match with the
     * confirmation. For example, "abc12" has length 5 and fails the minimum of 6 before the two
     * passwords are compared.
     */
    private fun attemptSignUp() {
        if (Utils.areEmpty(metUserName, metFirstName, metLastName, metEmail, metPhone, metPassword, metConfirmPassword))
            return
        if (!Utils.isValidUserName(metUserName.text.toString())) {
            Utils.setErrorOn(metUserName, Restring.getString(this, R.string.username_vaildation))
            return
        }
        if (!Utils.isEmailValid(Utils.get(metEmail))) {
            Utils.setErrorOn(metEmail, Restring.getString(this, R.string.please_enter_valid_email_text))
            return
        }
        if (!Utils.isValidPhoneNumber(metPhone.text.toString())) {
            Utils.setErrorOn(metPhone, Restring.getString(this, R.string.invalid_phone_number))
            return
        }
        if (Utils.get(metPassword).length < 6) {
            Utils.setErrorOn(metPassword, Restring.getString(this, R.string.password_too_short))
            return
        }
        if (Utils.get(metPassword) != Utils.get(metConfirmPassword)) {
            Utils.setErrorOn(metConfirmPassword, Restring.getString(this, R.string.password_not_match))
            return
        }
        registerUserOnServer()
    }

    private fun performBackAction() {
        Transition.exit(this)
    }

    override fun onBackPressed() {
        performBackAction()
    }

    /**
     * Re-checked on every call, including retries from the offline dialog and from
     * onTokenReceived. Any status other than SUCCESS returns without touching the UI, because each
     * failing check has already shown its own message or set up its own retry.
     */
    private fun registerUserOnServer() {
        Utils.hideSoftKeyboard(this)
        registrationStatus = evaluateLoginStatus()
        if (registrationStatus != Constants.LoginStatus.SUCCESS) return
        btnSignUp.text = Restring.getString(this, R.string.signing_up)
        // Blocks repeat submits while the request is pending; onEditorAction also checks
        // isClickable.
        btnSignUp.isClickable = false
        tvSignIn.isEnabled = false
        // "name" is built from the two name fields joined by one space, for example "Ana" and
        // "Lee" give "Ana Lee". The parts are also sent separately.
        val fullName = "${Utils.get(metFirstName)} ${Utils.get(metLastName)}"
        val params = CommonParams.Builder()
                .add("name", fullName)
                .add("first_name", Utils.get(metFirstName))
                .add("last_name", Utils.get(metLastName))
                .add("login_id", Utils.get(metUserName))
                .add("phone", Utils.get(metPhone))
                .add("email", Utils.get(metEmail))
                .add("device_type", Dependencies.getDeviceType(this))
                .add("country_code", Utils.get(tvCountryCode))
                .add("password", Utils.get(metPassword))
                .add("device_token", Dependencies.getDeviceToken(this))
                .build()
        val restClient = RestClient.getApiInterface(this)
        // The request is queued asynchronously, and RegisterUserCallback, given this activity,
        // handles the reply.
        restClient.fleetSignUp(params.map).enqueue(RegisterUserCallback(this))
    }


    /**
     * Only the dial code is kept from the selection; the name, ISO code and flag are ignored.
     */
    override fun onSelectCountry(name: String, code: String, dialCode: String, flagDrawableResID: Int) {
        tvCountryCode.text = dialCode
        Utils.hideSoftKeyboard(this, tvCountryCode)
        countryPicker?.dismiss()
    }

    /**
     * Checks run in order: network, then Play Services, then a stored device token, and the first
     * failure decides the status. When offline, the Retry button calls registerUserOnServer again,
     * which reruns all three checks. Cancel does nothing.
     */
    private fun evaluateLoginStatus(): Constants.LoginStatus {
        Log.e(TAG, "evaluateLoginStatus")
        if (!NetworkUtils.isDeviceOnline(this)) {
            OptionsDialog.Builder(this)
                    .message(Constants.StatusDescription.NO_INTERNET.getMessage(this))
                    .positiveButton(R.string.retry_text).negativeButton(R.string.cancel_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            registerUserOnServer()
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
            return Constants.LoginStatus.NO_INTERNET
        }
        if (!checkPlayServices()) return Constants.LoginStatus.PLAY_SERVICES_UNAVAILABLE
        if (Utils.isEmpty(Dependencies.getDeviceToken(this))) {
            // Registers for a token callback so that onTokenReceived or onFailure fires later.
            MyFirebaseInstanceId.setCallback(this,this)
            return Constants.LoginStatus.NO_DEVICE_TOKEN
        }
        return Constants.LoginStatus.SUCCESS
    }

    override fun onEditorAction(textView: TextView, actionId: Int, keyEvent: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE && btnSignUp.isClickable)
            // Goes through onClick, so Done on the keyboard runs the same validation as the
            // button, and does nothing while the button is blocked by a pending sign-up.
            btnSignUp.performClick()
        // Returns false so the keyboard's own handling of the action still runs.
        return false
    }

    /**
     * The token is always saved. Registration restarts only when the last attempt stopped for lack
     * of a token, so a token arriving with no pending sign-up is just stored.
     */
    override fun onTokenReceived(token: String) {
        Log.e(TAG, "onDeviceTokenReceived")
        Dependencies.saveDeviceToken(this, token)
        if (registrationStatus == Constants.LoginStatus.NO_DEVICE_TOKEN) registerUserOnServer()
    }

    /**
     * After a failed token fetch, the callback is registered again on the UI thread, repeating the
     * request until a token arrives or the activity finishes.
     */
    override fun onFailure() {
        if(isFinishing)
            return
        runOnUiThread{
            MyFirebaseInstanceId.setCallback(this, this)
        }
    }

    /**
     * A resolvable problem opens Google's error dialog, and any other problem shows a "not
     * supported" snackbar. Both cases return false, so the sign-up stops.
     */
    private fun checkPlayServices(): Boolean {
        val googleAPI = GoogleApiAvailability.getInstance()
        val result: Int = googleAPI.isGooglePlayServicesAvailable(this)
        if (result != ConnectionResult.SUCCESS) {
            // 16061 is the request code for the Play Services error dialog
            if (googleAPI.isUserResolvableError(result))
                googleAPI.getErrorDialog(this, result, 16061)?.show()
            else Utils.snackBar(this, Restring.getString(this, R.string.error_device_not_supported), 0)
            return false
        }
        return true
    }
    companion object {
        /**
         * Colours the whole string; the exclusive-exclusive flags keep text appended next to it
         * from taking on that colour.
         */
        private fun getColoredString(mString: String, color: Int): Spannable {
            val spannable: Spannable = SpannableString(mString)
            spannable.setSpan(ForegroundColorSpan(color), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return spannable
        }
    }
}
