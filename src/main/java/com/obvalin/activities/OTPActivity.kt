/*
 * Collects a four-digit verification code across four single-character fields and sends the joined
 * code with the stored access token for checking. Focus moves forward as digits are typed and back
 * as they are deleted. Filling the last field submits the code on its own. The screen's FleetInfo
 * comes from saved state or launch extras and must be present before initData runs. Network
 * results go to separate callback classes that receive this activity, and updateRegistrationStatus
 * either passes the stored FleetInfo onward or logs in again by access token.
 */
package com.obvalin.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.LoginDataParser
import com.obvalin.appdata.Restring
import com.obvalin.dialog.OptionsDialog
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AdvertisingIDListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AppNotification
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.RootChecker
import com.obvalin.utility.Utils

class OTPActivity : BaseActivity(), View.OnClickListener, Constants {

    private val TAG = OTPActivity::class.java.name

    private lateinit var etOTP1: EditText
    private lateinit var etOTP2: EditText
    private lateinit var etOTP3: EditText
    private lateinit var etOTP4: EditText

    /**
     * Set only in onCreate and onSaveInstanceState. It stays null when neither bundle holds it,
     * which initData's non-null assertion does not allow.
     */
    internal var fleetInfo: FleetInfo? = null

    internal lateinit var btnVerify: Button
    internal lateinit var tvResendOTP: TextView
    internal lateinit var tvLogout: TextView

    //region ==================Life cycle methods===============
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        try {
            // Saved state is read first, so a recreated activity uses the copy saved in
            // onSaveInstanceState rather than the original launch extras.
            var bundle: Bundle? = savedInstanceState
            if (bundle == null) {
                bundle = intent.extras
            }
            if (bundle != null) {
                fleetInfo = bundle.getParcelable(FleetInfo::class.java.name)
            }

        } catch (e: Exception) {
            // An exception while reading the bundle is only printed, and fleetInfo keeps whatever
            // value it had.
            e.printStackTrace()
        }


        // initData must run first, because setFilters and setStrings use the views it binds.
        initData()
        setFilters()
        setStrings()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stored under the class-name key that onCreate reads back after the activity is recreated.
        outState.putParcelable(FleetInfo::class.java.name, fleetInfo)
        super.onSaveInstanceState(outState)
    }

    // Back navigation is blocked on this screen
    override fun onBackPressed() {
    }

    /**
     * Labels are set through Restring instead of being left to the layout, so the runtime strings
     * replace any layout text.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.tvVerifyMobileTitle).text = Restring.getString(this,R.string.verify_mobile_number)
        findViewById<TextView>(R.id.tvEnterOtpLabel).text = Restring.getString(this,R.string.otp_message)
        tvResendOTP.text = Restring.getString(this,R.string.resend_otp)
        btnVerify.text = Restring.getString(this,R.string.verify)
        tvLogout.text = Restring.getString(this,R.string.logout)
    }

    private fun initData() {
        etOTP1 = findViewById(R.id.etOTP1)
        etOTP2 = findViewById(R.id.etOTP2)
        etOTP3 = findViewById(R.id.etOTP3)
        etOTP4 = findViewById(R.id.etOTP4)
        btnVerify = findViewById(R.id.btnVerify)
        tvResendOTP = findViewById(R.id.tvResendOTP)
        tvLogout = findViewById(R.id.tvLogout)

        // Throws if fleetInfo is null, so this screen needs a FleetInfo in its extras or saved
        // state.
        Log.i("message", "==" + fleetInfo!!.fleet_signup_otp_message)
        // Only verify and resend are routed to onClick; the logout text view is not registered
        // here.
        Utils.setOnClickListener(this, btnVerify, tvResendOTP)
    }

    private fun setFilters() {

        // Every field gets its own watcher and key listener; each looks up its field's id to
        // decide which neighbour takes focus.
        etOTP1.addTextChangedListener(GenericTextWatcher(etOTP1))
        etOTP2.addTextChangedListener(GenericTextWatcher(etOTP2))
        etOTP3.addTextChangedListener(GenericTextWatcher(etOTP3))
        etOTP4.addTextChangedListener(GenericTextWatcher(etOTP4))
        etOTP1.setOnKeyListener(GenericKeyListener(etOTP1))
        etOTP2.setOnKeyListener(GenericKeyListener(etOTP2))
        etOTP3.setOnKeyListener(GenericKeyListener(etOTP3))
        etOTP4.setOnKeyListener(GenericKeyListener(etOTP4))

    }

    //endregion

    //region ==================View click listener=================
    override fun onClick(v: View) {

        when (v.id) {
            R.id.btnVerify -> validate()
            R.id.tvResendOTP -> resendOTP()
        }
    }
    //endregion

    //region ========================Field validation====================
    private fun validate() {
        // Fields are checked from 4 down to 1, so the last assignment wins and the first empty
        // field gets focus. For example, if fields 2 and 4 are empty, focus ends on etOTP2 and the
        // snackbar is shown twice.
        var focusView: View? = null
        var cancel = false
        if (TextUtils.isEmpty(etOTP4.text.toString())) {
            Utils.snackBar(this, Restring.getString(this,R.string.verification_code_field_required), 0)
            focusView = etOTP4
            cancel = true
        }
        if (TextUtils.isEmpty(etOTP3.text.toString())) {
            Utils.snackBar(this, Restring.getString(this,R.string.verification_code_field_required), 0)
            focusView = etOTP3
            cancel = true
        }
        if (TextUtils.isEmpty(etOTP2.text.toString())) {
            Utils.snackBar(this, Restring.getString(this,R.string.verification_code_field_required), 0)
            focusView = etOTP2
            cancel = true
        }
        if (TextUtils.isEmpty(etOTP1.text.toString())) {
            Utils.snackBar(this, Restring.getString(this,R.string.verification_code_field_required), 0)
            focusView = etOTP1
            cancel = true
        }
        if (cancel) {

            focusView!!.requestFocus()
        } else {
            verifyOTP()
        }
    }
    //endregion

    //region ========================Execution of task for login======================

    private fun verifyOTP() {
        // Verify, resend and logout are made unclickable before the request is sent, so taps
        // cannot start a second submission of the same code.
        btnVerify.isClickable = false
        btnVerify.text = Restring.getString(this,R.string.verifying)
        tvResendOTP.isClickable = false
        tvLogout.isClickable = false

        // Digits are joined in field order, so fields 1, 2, 3, 4 holding 5, 0, 7, 9 send "5079".
        val strBuilder = StringBuilder()
        strBuilder.append(etOTP1.text)
        strBuilder.append(etOTP2.text)
        strBuilder.append(etOTP3.text)
        strBuilder.append(etOTP4.text)

        val builder = CommonParams.Builder()
        builder.add("otp", strBuilder.toString())
        builder.add("access_token",Dependencies.getAccessToken(this))
        val restClient = RestClient.getApiInterface(this)
        restClient.verifyOTP(builder.build().map
        ).enqueue(VerifyOTPCallback(this))
    }

    /**
     * Resend sends only the access token and leaves the other controls clickable.
     */
    private fun resendOTP() {

        val builder = CommonParams.Builder()
        builder.add("access_token",Dependencies.getAccessToken(this))
        val restClient = RestClient.getApiInterface(this)
        restClient.resendOTP(builder.build().map
        ).enqueue(ResendOTPCallback(this))
    }

    //endregion

    //region =================Logout==============
    fun logout(v: View) {
        askUserToLogout()
    }

    private fun askUserToLogout() {
        getAppManager().logFirebaseEvent("task_list_action_icon_logout")
        // With caching enabled and no connection, only a snackbar is shown and no confirmation
        // dialog opens.
        if (appManager.isCachingEnable(this) && !NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), 0)
            return
        }
        OptionsDialog.Builder(this)
                .listener(object : OptionsDialog.Listener {
                    // Only the positive choice sends the logout request; the negative choice just
                    // logs an analytics event.
                    override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                        performLogoutAction(this@OTPActivity)
                    }

                    override fun performNegativeAction(purpose: Int, backpack: Bundle?) {
                        appManager.logFirebaseEvent("task_list_action_icon_logout_no")
                    }
                })
                .build()
                .show()
    }


    private fun performLogoutAction(activity: Activity) {

        val params = CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .build()
        // The callback receives this activity twice, as the owner and as the activity argument.
        RestClient.getApiInterface(activity).fleetLogout(params.map)
                .enqueue(PerformLogoutActionCallback(this, activity))
    }

    /**
     * Builds the full device and session parameter set. The login request is only sent once the
     * advertising-ID lookup calls onSuccess with the builder it hands back.
     */
    internal fun loginViaAccessToken() {
        Log.e(TAG, "loginViaAccessToken")
        val builder = CommonParams.Builder()
        builder.add("device_type", Dependencies.getDeviceType(this).toString())
        builder.add("access_token",Dependencies.getAccessToken(this))
        builder.add("device_token",  Dependencies.getDeviceToken(this))
        builder.add("latitude", LocationUtils.LATITUDE)
        builder.add("longitude",LocationUtils.LONGITUDE)
        builder.add("app_version", Dependencies.getAppVersionCode(this))
        // Combines the OS version with the root-check result into one field.
        builder.add("device_os", Dependencies.getDeviceOSVersion() + ", Rooted: " + RootChecker.getStatusOfRootedDevice())
        builder.add("imei_number", Dependencies.getDeviceId(this))
        builder.add("store_version", Dependencies.getAppVersionName(this))
        builder.add("bat_lvl", Utils.getBatteryLevel(this))
        builder.add("version", "v2")
        builder.add("apk_validation", 1)
        Dependencies.getAdvertisingIDWithParam(this, builder, object : AdvertisingIDListener {
            override fun onSuccess(builder: CommonParams.Builder?) {
                // If the listener passes a null builder, the parameter map sent is null.
                RestClient.getApiInterface(this@OTPActivity).fleetAccessTokenLogin(builder?.build()?.map).enqueue(responseResolver)
            }
        })


    }

    /**
     * Every read of this property builds a new callback object.
     */
    private val responseResolver: ResponseResolver<CommonResponse>
        get() {
            Log.e(TAG, "getResponseResolver")
            return ResponseResolverCallback(this)
        }
    //endregion

    private inner class GenericTextWatcher(private val editText: EditText) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun afterTextChanged(s: Editable) {}

        /**
         * A non-empty field moves focus forward. On field 4 it clears focus, hides the keyboard
         * and clicks verify, which runs validate and submits when all four fields are filled.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            if (s.length > 0) {
                when (editText.id) {
                    R.id.etOTP1 -> etOTP2.requestFocus()
                    R.id.etOTP2 -> etOTP3.requestFocus()
                    R.id.etOTP3 -> etOTP4.requestFocus()
                    R.id.etOTP4 -> {
                        etOTP4.clearFocus()
                        Utils.hideSoftKeyboard(this@OTPActivity)

                        btnVerify.performClick()
                    }

                }
            } else if (s.length == 0) {

                // An empty field moves focus back one field. Field 1 has no branch, so clearing it
                // leaves focus in place.
                when (editText.id) {


                    R.id.etOTP2 -> etOTP1.requestFocus()
                    R.id.etOTP3 -> etOTP2.requestFocus()
                    R.id.etOTP4 -> etOTP3.requestFocus()
                }
            }
        }
    }

    /**
     * Handles delete pressed in an already empty field. The text watcher does not fire when no
     * text changes, so this listener moves focus back instead.
     */
    private inner class GenericKeyListener(private val editText: EditText) : View.OnKeyListener {
        override fun onKey(v: View, keyCode: Int, event: KeyEvent?): Boolean {

            when (editText.id) {

                R.id.etOTP4 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        val strEt4 : String = etOTP4.text.toString()

                        // Trimming characters up to ' ' means a field holding only spaces or
                        // control characters counts as empty.
                        if (strEt4.trim { it <= ' ' }.length == 0) {
                            etOTP3.requestFocus()
                        }
                    }
                }
                R.id.etOTP3 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        val strEt3 : String = etOTP3.text.toString()

                        if (strEt3.trim { it <= ' ' }.length == 0) {
                            etOTP2.requestFocus()
                        }
                    }
                }
                R.id.etOTP2 -> {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        val strEt2 : String = etOTP2.text.toString()

                        if (strEt2.trim { it <= ' ' }.length == 0) {
                            etOTP1.requestFocus()
                        }
                    }

                }
            }
            // Returning false leaves the key event unconsumed, so the field still handles the
            // delete itself.
            return false
        }
    }

    fun updateRegistrationStatus(notification: AppNotification) {
        // Run on the UI thread because the notification may be delivered from another thread, and
        // dialogs and Handler setup need the main looper.
        runOnUiThread{
            // The branch needs both a FleetInfo and a name on it; otherwise a fresh access-token
            // login is done instead.
            if (fleetInfo!=null&&fleetInfo!!.name!=null){
                ProgressDialog.show(this)
                // The Handler is created inside runOnUiThread, so the delayed block also runs on
                // the main thread, 1500 ms after the progress dialog appears.
                Handler().postDelayed({
                    ProgressDialog.dismiss()
                    // Only registration_status is copied from the notification before the
                    // FleetInfo is bundled and passed on.
                    fleetInfo!!.registration_status = notification.registration_status
                    val loginDataParser = LoginDataParser(this)
                    loginDataParser.enBundleAndPassData(fleetInfo!!)

                }, 1500L)
            }else{
            loginViaAccessToken()
            }
        }
    }
}
