/*
 * Shows the signed-in agent's profile and lets the agent edit it, change the profile picture or
 * delete the account. init binds the views, wires the listeners and fills the static labels,
 * subscription rows and access rules. render then loads a FleetInfo and fills the fields; it
 * relies on the views bound in init, so init must run first. performEditAction and
 * performCancelAction switch between view mode and edit mode. In edit mode updateProfile checks
 * the input and sends an edit request, image picks flow from onActivityResult through
 * compressAndSaveImageBitmap into uploadProfilePic, and the delete dialog leads to deleteAccount.
 * The fleetInfo field and the isProfileUpdating flag are shared by these paths, and the flag
 * blocks leaving the screen.
 */
package com.obvalin.activities

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.app.ActivityCompat

import com.obvalin.R
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.FleetInfo
import com.obvalin.model.UniversalPojo
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.MultipartParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.PicassoUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils
import com.obvalin.utility.ViewUtils

import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Acts as its own click listener for every view registered in init, and as the editor-action
 * listener of the retype-password field. onClick dispatches these clicks by view id, so each
 * registered view needs a matching branch there.
 */
class ProfileActivity : BaseActivity(), View.OnClickListener,
    TextView.OnEditorActionListener {
    @JvmField
    var fleetInfo: FleetInfo? = null

    private lateinit var tvLogout: TextView
    private lateinit var imgUserImage: ImageView
    private lateinit var rlProfileEdit: RelativeLayout
    private lateinit var imgLeftUser: ImageView
    private lateinit var imgLeftPhone: ImageView
    private lateinit var imgLeftPassword: ImageView
    private lateinit var imgLeftTeam: ImageView

    private lateinit var llEdit: LinearLayout
    private lateinit var scrollProfile: ScrollView
    private lateinit var tvContactAdmin: TextView

    private lateinit var imgRightLockName: ImageView
    private lateinit var imgRightLockPassword: ImageView
    private lateinit var imgRightLockPhone: ImageView
    private lateinit var imgRightLockTeam: ImageView

    private lateinit var llNewPassword: LinearLayout
    private lateinit var llRetypePassword: LinearLayout

    private lateinit var btnDoneEditing: Button
    private lateinit var metEmail: MaterialEditText
    private lateinit var llTeams: LinearLayout
    internal lateinit var metName: MaterialEditText
    private lateinit var metPassword: MaterialEditText
    internal lateinit var metPhone: MaterialEditText
    internal lateinit var metTeam: MaterialEditText
    private lateinit var metNewPassword: MaterialEditText
    private lateinit var metRetypePassword: MaterialEditText

    /**
     * Nullable and never shown directly; a click on metTeam opens it through performClick, and
     * setTeams fills it.
     */
    private var spnTeams: Spinner? = null
    private lateinit var ratingBar: AppCompatRatingBar

    lateinit var rlSignupDetails: RelativeLayout
    private lateinit var tvCancel: TextView
    internal lateinit var loadingSpinner: ProgressBar
    internal lateinit var btnDeleteAccount: Button

    private lateinit var profileRl: RelativeLayout
    private lateinit var tvAccountDetails: TextView

    /**
     * Each of these three flags records whether its password field currently shows plain text.
     * performEditAction resets all three to false, because it masks every field at that point.
     */
    private var isPasswordShowing: Boolean = false
    private var isNewPasswordShowing: Boolean = false
    private var isConfirmPasswordShowing: Boolean = false
    /**
     * Stops a second settings dialog from stacking when permission results arrive while one is
     * already open.
     */
    private var isPermissionDialogShowing = false
    /**
     * Created in initView. compressImage takes no argument, so the image it works on must come
     * from earlier calls on this same instance: startCamera, or copyFileFromUri for a gallery
     * pick.
     */
    private var imageUtils: ImageUtils? = null
    /**
     * Raised before each upload or edit request is sent. While it is true, performBackAction
     * refuses to leave and shows a snackbar instead.
     */
    internal var isProfileUpdating : Boolean = false

    /**
     * this function is used to initialise the Xml layout view
     */
    override fun init(layoutResourceId: Int) {

        // The layout is always activity_profile; the layoutResourceId argument is not used.
        super.init(R.layout.activity_profile)
        // Logged once each time the screen is initialised.
        appManager.logFirebaseEvent("hamburger_profile")

        initView()
        scrollProfile.isSmoothScrollingEnabled = true
        // Pressing Done on the keyboard in the retype field reaches onEditorAction, which clicks
        // the save button.
        metRetypePassword.setOnEditorActionListener(this)
        // metTeam is registered here too, so a tap on it opens the team spinner, but only while it
        // is enabled in edit mode.
        Utils.setOnClickListener(this,
            findViewById(R.id.llBack),
            tvLogout,
            btnDoneEditing,
            profileRl,
            tvCancel,
            rlSignupDetails,
            metTeam,
            llEdit,
            btnDeleteAccount)
        // These three calls install the show/hide toggles for the current, new and retype password
        // fields.
        setPasswordListener()
        setNewPasswordListener()
        setConfirmPasswordListener()
        setFloatingLabelText()
        setStrings()
        // This must run after Utils.setOnClickListener above. Setting a click listener makes an
        // Android view clickable again, so reversing the order would re-enable the image picker
        // for agents who are not allowed to change it.
        setAccessControl()

        // Reads appManager.fleetInfo rather than the fleetInfo field, which render has not set
        // yet.
        setSubscriptionDetails()

    }

    /**
     * sets the agent rating
     */
    private fun setAgentRating(){
        // Only called from render, and only after fleetInfo has been checked to be non-null.
        val agentRating : Float = fleetInfo!!.average_rating
        // The bar is hidden for a zero rating and shown with the value for anything else.
        val isRatingZero : Boolean = agentRating == 0f
        if(!isRatingZero){
            ratingBar.visibility = View.VISIBLE
            ratingBar.rating = agentRating
        }else{
            ratingBar.visibility = View.GONE
        }

    }

    /**
     * Sets the Fleet Subscription details, in case Subscription Based or Task Based Fleet
     */
    private fun setSubscriptionDetails(){
        // Fleet's SubscriptionPlan detail
        val fleetSubscriptionPlan = appManager.fleetInfo?.subscriptionPlan

        // With no plan at all, every subscription view keeps the visibility the layout gives it.
        if (fleetSubscriptionPlan != null) {

            // For the Subscription Based / Task Based Fleets
            if(appManager.fleetInfo.fleetType == 2) {

                // The subscription label and rows are shown only for fleets whose fleetType is 2;
                // any other type leaves them untouched.
                val tvSubscriptionLabel = findViewById<TextView>(R.id.tvSubscriptionLabel)
                tvSubscriptionLabel.visibility = View.VISIBLE
                tvSubscriptionLabel.text = Restring.getString(this, R.string.subscription_details)

                // The timezone, date format and locale are looked up once and reused for both plan
                // dates.
                val timezone = Dependencies.getTimeZoneInMinutes()
                val dateFormat = Dependencies.getDateFormat(this@ProfileActivity)
                val locale = Dependencies.getLocale(this@ProfileActivity)

                // Plan Validity
                if (!Utils.isEmpty(fleetSubscriptionPlan.startDate) && !Utils.isEmpty(fleetSubscriptionPlan.endDate)) {

                    val etPlanValidity = findViewById<MaterialEditText>(R.id.etPlanValidity)
                    val llPlanValidity = findViewById<View>(R.id.llPlanValidity)

                    llPlanValidity.visibility = View.VISIBLE
                    etPlanValidity.setFloatingLabelText(Restring.getString(this, R.string.plan_validity))

                    // When the two raw strings are identical, startDate is shown exactly as
                    // received, with no timezone conversion or formatting.
                    if(fleetSubscriptionPlan.startDate == fleetSubscriptionPlan.endDate) {

                        etPlanValidity.setText(fleetSubscriptionPlan.startDate)

                    }else {

                        // StartDate
                        val startDate = DateUtils.getInstance().convertTimeIntoTimezone(
                            fleetSubscriptionPlan.startDate!!, timezone, this
                        )

                        // EndDate
                        val endDate = DateUtils.getInstance().convertTimeIntoTimezone(
                            fleetSubscriptionPlan.endDate!!, timezone, this
                        )

                        //Formatted StartDate
                        val formattedStartDate = DateUtils.getInstance().getFormattedDate(
                            startDate, dateFormat, locale
                        )

                        //Formatted EndDate
                        val formattedEndDate = DateUtils.getInstance().getFormattedDate(
                            endDate, dateFormat, locale
                        )

                        // If Start Date and End Date is same
                        if(formattedStartDate == formattedEndDate) {
                            // Two raw values can differ and still format alike, for example two
                            // times on the same day after conversion; they then show as a single
                            // date. Otherwise the text is the formatted start, a spaced hyphen,
                            // then the formatted end.
                            etPlanValidity.setText(formattedStartDate)

                        }else {
                            // If Start Date and End Date is different
                            etPlanValidity.setText(String.format("%s - %s",
                                formattedStartDate, formattedEndDate))
                        }

                    }

                }

                // Max Task Count
                if (fleetSubscriptionPlan.tasksCount != null) {

                    // The task-count view is looked up only when the plan carries a count.
                    val etTaskCount = findViewById<MaterialEditText>(R.id.etTaskCount)

                    if(fleetSubscriptionPlan.tasksCount != null &&
                        fleetSubscriptionPlan.tasksCount == -1) {
                        // A count of -1 is shown as the unlimited string. Any other value is
                        // printed as a number, so 50 shows as "50".
                        etTaskCount.setText(Restring.getString(this, R.string.unlimited))

                    }else {
                        etTaskCount.setText(fleetSubscriptionPlan.tasksCount.toString())
                    }

                    // Builds the floating label for the task-count row from the
                    // max_number_of_tasks resource.
                    var keyValue = Restring.getString(this, R.string.max_number_of_tasks)

                    if ((appManager.isEnglishLanguage(this))) {
                        // Only in English, every match of the task_en text is replaced by
                        // appManager.callTaskas, and the s_word text is appended. The resource
                        // text is used as a regular expression, so any regex metacharacters in it
                        // keep their regex meaning.
                        keyValue = keyValue.replace(getString(R.string.task_en).toRegex(),
                            appManager.callTaskas(this))
                        keyValue += getString(R.string.s_word)
                    }

                    etTaskCount.setFloatingLabelText(keyValue)
                    findViewById<View>(R.id.llTaskCount).visibility = View.VISIBLE
                }

                // Plan Name
                if (!Utils.isEmpty(fleetSubscriptionPlan.planName)) {
                    val etPlanName = findViewById<MaterialEditText>(R.id.etPlanName)
                    etPlanName.setText(fleetSubscriptionPlan.planName)
                    etPlanName.setFloatingLabelText(Restring.getString(this, R.string.plan_name))
                    findViewById<View>(R.id.llPlanName).visibility = View.VISIBLE
                }

                // Plan Descriptions
                if (!Utils.isEmpty(fleetSubscriptionPlan.planDescrption)) {
                    val etPlanDescription = findViewById<MaterialEditText>(R.id.etPlanDescription)
                    etPlanDescription.setText(fleetSubscriptionPlan.planDescrption)
                    etPlanDescription.setFloatingLabelText(Restring.getString(this, R.string.description))
                    findViewById<View>(R.id.llPlanDescription).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * this function is used to initialise the Xml layout view
     */
    private fun initView() {
        imageUtils = ImageUtils(this)
        tvCancel = findViewById(R.id.tvCancel)
        rlProfileEdit = findViewById(R.id.rlProfileEdit)
        imgUserImage = findViewById(R.id.profileImg)
        loadingSpinner = findViewById(R.id.loading_spinner)
        tvContactAdmin = findViewById(R.id.tvContactAdmin)
        tvAccountDetails = findViewById(R.id.tvAccountDetails)
        llNewPassword = findViewById(R.id.llNewPassword)
        llRetypePassword = findViewById(R.id.llRetypePassword)

        metName = findViewById(R.id.metName)
        metEmail = findViewById(R.id.metEmail)
        metPassword = findViewById(R.id.metPassword)
        metPhone = findViewById(R.id.metPhone)
        metNewPassword = findViewById(R.id.metNewPassword)
        metRetypePassword = findViewById(R.id.metRetypePassword)
        btnDoneEditing = findViewById(R.id.btnDoneEditing)
        llEdit = findViewById(R.id.llEdit)

        imgRightLockName = findViewById(R.id.imgRightLockUser)
        imgRightLockPassword = findViewById(R.id.imgRightLockPassword)
        imgRightLockPhone = findViewById(R.id.imgRightLockPhone)

        imgLeftPassword = findViewById(R.id.imgLeftPassword)
        imgLeftPhone = findViewById(R.id.imgLeftPhone)
        imgLeftUser = findViewById(R.id.imgLeftUser)

        scrollProfile = findViewById(R.id.scrollProfile)
        // The id here is R.id.rlSignupdetails, the same id onClick matches, so renaming one
        // without the other breaks that click.
        rlSignupDetails = findViewById(R.id.rlSignupdetails)

        profileRl = findViewById(R.id.profileRl)
        tvLogout = findViewById(R.id.tvLogout)

        llTeams = findViewById(R.id.llTeams)
        metTeam = findViewById(R.id.metTeam)
        // spnTeams, imgRightLockTeam and imgLeftTeam are bound here along with the other team
        // views.
        spnTeams = findViewById(R.id.spnTeams)
        imgRightLockTeam = findViewById(R.id.imgRightLockTeam)
        imgLeftTeam = findViewById(R.id.imgLeftTeam)
        ratingBar = findViewById(R.id.rating_bar)
        btnDeleteAccount = findViewById(R.id.btnDeleteAccount)
    }

    /**
     * this function sets access control on various views if driver is not having permission to update detail
     */
    private fun setAccessControl() {
        // With no agent rules, the image editor and the edit row keep the state the layout gives
        // them.
        if (AccessControl.getAgentRules(this) != null) {
            val enableProfileImageUpdation = AccessControl.isUpdateProfilePic(this)
            if (!enableProfileImageUpdation) {
                // Making profileRl unclickable and hiding the edit badge stops profile-image
                // changes for agents without that right.
                profileRl.isClickable = false
                rlProfileEdit.visibility = View.GONE
            }
            val isProfileEditingEnabled = AccessControl.isUpdateProfileData(this)
            // The edit row is shown only when profile-data updates are allowed, so without that
            // right edit mode cannot be entered.
            llEdit.visibility = if (isProfileEditingEnabled) View.VISIBLE else View.GONE
        }
    }

    /**
     * this function sets the text on the floating labels and hints
     */
    private fun setFloatingLabelText() {
        // Each field gets the same text as both floating label and hint. performEditAction and
        // performCancelAction later swap metPassword's hint.
        metName.setFloatingLabelText(Restring.getString(this, R.string.name))
        metPhone.setFloatingLabelText(Restring.getString(this, R.string.phone))
        metEmail.setFloatingLabelText(Restring.getString(this, R.string.email))
        metPassword.setFloatingLabelText(Restring.getString(this, R.string.password_hint))
        metNewPassword.setFloatingLabelText(Restring.getString(this, R.string.new_password))
        metRetypePassword.setFloatingLabelText(Restring.getString(this, R.string.retype_new_password))

        metName.setHint(Restring.getString(this, R.string.name))
        metPhone.setHint(Restring.getString(this, R.string.phone))
        metEmail.setHint(Restring.getString(this, R.string.email))
        metPassword.setHint(Restring.getString(this, R.string.password_hint))
        metNewPassword.setHint(Restring.getString(this, R.string.new_password))
        metRetypePassword.setHint(Restring.getString(this, R.string.retype_new_password))
        btnDoneEditing.text = Restring.getString(this, R.string.save)
    }

    /**
     * this function sets the text on the text views and buttons
     */
    private fun setStrings() {
        // The title and edit label are looked up locally, since nothing else in this class uses
        // them.
        val tvProfileTitle = findViewById<TextView>(R.id.tvProfileTitle)
        tvProfileTitle.text = Restring.getString(this, R.string.my_profile)
        val tvEditLabel = findViewById<TextView>(R.id.tvEditLabel)
        tvEditLabel.text = Restring.getString(this, R.string.edit)
        tvLogout.text = Restring.getString(this, R.string.logout)
        tvContactAdmin.text = Restring.getString(this, R.string.please_contact_system_administrator_to_update_your_profile_picture)
        tvCancel.text = Restring.getString(this, R.string.cancel)
        val tvAdditionalInfo = findViewById<TextView>(R.id.tvAdditionalInfo)
        tvAdditionalInfo.text = Restring.getString(this, R.string.additional_info)
        tvAccountDetails.text = Restring.getString(this, R.string.account_details)
    }

    /**
     * this function is used for showing and hiding password which user enters while editing profile
     */
    private fun setPasswordListener() {
        // In view mode the current-password field has no eye icon. performEditAction adds one when
        // editing starts.
        ViewUtils.setCompoundDrawables(0,
            0,
            0,
            0,
            metPassword)
        // Each click flips the field: a visible password goes back to masked input with the show
        // icon, and a masked one becomes plain text with the hide icon.
        metPassword.setOnClickListener {
            if (isPasswordShowing) {
                isPasswordShowing = false
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_show,
                    0,
                    metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isPasswordShowing = true
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_hide,
                    0,
                    metPassword)
                metPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            // Keeps the cursor at the end of the text after the input type changes.
            metPassword.setSelection(metPassword.text!!.length)
        }
    }

    /**
     * this function is used for showing and hiding new password field while user is editing profile
     */
    private fun setNewPasswordListener() {
        // The same toggle as in setPasswordListener, driven by isNewPasswordShowing.
        metNewPassword.setOnClickListener {
            if (isNewPasswordShowing) {
                isNewPasswordShowing = false
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_show,
                    0,
                    metNewPassword)
                metNewPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isNewPasswordShowing = true
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_hide,
                    0,
                    metNewPassword)
                metNewPassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            metNewPassword.setSelection(metNewPassword.text!!.length)
        }
    }

    /**
     * this function is used for showing and hiding new password field while user is editing profile
     */
    private fun setConfirmPasswordListener() {
        // The same toggle again, applied to the retype field and driven by
        // isConfirmPasswordShowing.
        metRetypePassword.setOnClickListener {
            if (isConfirmPasswordShowing) {
                isConfirmPasswordShowing = false
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_show,
                    0,
                    metRetypePassword)
                metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                isConfirmPasswordShowing = true
                ViewUtils.setCompoundDrawables(0,
                    0,
                    R.drawable.ic_password_hide,
                    0,
                    metRetypePassword)
                metRetypePassword.inputType = InputType.TYPE_CLASS_TEXT
            }
            metRetypePassword.setSelection(metRetypePassword.text!!.length)
        }
    }

    /**
     * Saved state takes priority over intent extras. AppManager's fleetInfo is used only when
     * neither bundle exists, so a bundle that lacks the key yields null and render stops early.
     */
    override fun render(savedInstanceState: Bundle?) {
        val bundle = savedInstanceState ?: intent.extras
        fleetInfo = if (bundle != null) {
            bundle.getParcelable(FleetInfo::class.java.name)
        } else {
            AppManager.getInstance().fleetInfo
        }
        // On null, none of the fields, the team row, the rating or the delete button is set up.
        if(fleetInfo == null){
            return
        }
        metName.setText(Utils.assign(fleetInfo!!.name))
        metPhone.setText(Utils.assign(fleetInfo!!.phone))

        val email = Utils.assign(fleetInfo!!.email)
        // An empty email shows the email label text itself in the field.
        metEmail.setText(if(email.isEmpty()) Restring.getString(this, R.string.email) else email)

        val profileImage = Utils.assign(fleetInfo!!.fleet_image)
        // The signup-details row is shown only when fleet_Signup is 1 and signup is enabled;
        // render never hides it.
        if (fleetInfo!!.fleet_Signup == 1 && Dependencies.isSignupEnabled(this)) {
            rlSignupDetails.visibility = View.VISIBLE
        }
        // With no image URL the view keeps its layout image; otherwise a circular image is loaded
        // with a placeholder.
        if (!profileImage.isNullOrEmpty()) {
            PicassoUtils.loadCircularImage(profileImage,
                imgUserImage,
                R.mipmap.profile_placeholder)
        }
        // The team field starts disabled and shows the stored selection. The team list is fetched
        // from the server only when the team row is shown.
        llTeams.visibility = if (fleetInfo!!.showTeam()) View.VISIBLE else View.GONE
        metTeam.isEnabled = false
        metTeam.setText(fleetInfo!!.getSelectedTeam(this))
        if (fleetInfo != null) {
            if (fleetInfo!!.showTeam()) {
                getTeamAndTagsDetails()
            }
        }
        setAgentRating()
        showDeleteAccountButton()
    }

    /**
     * In view mode the delete button replaces the save button; performEditAction and
     * performCancelAction swap the two back and forth.
     */
    private fun showDeleteAccountButton() {
        btnDeleteAccount.visibility = View.VISIBLE
        btnDoneEditing.visibility=View.GONE
    }

    /**
     * this fnction handles the click events of buttons and textviews
     */
    override fun onClick(view: View) {
        // Each branch matches an id registered in init. Ids that have no branch do nothing.
        when (view.id) {
            R.id.profileRl -> {
                // With face authentication on and a face profile image already present, the tap
                // only reveals the contact-admin message and opens no picker.
                if (fleetInfo!!.isFaceAuthenticationEnabled()) {
                    if (fleetInfo!!.isFaceProfileImageAvailable()) {
                        tvContactAdmin.visibility = View.VISIBLE
                        return
                    }
                }
                appManager.logFirebaseEvent("open_profile_image_choser_dialog")
                Utils.hideSoftKeyboard(this)

                // Face authentication forces the camera with request code 301, which
                // onActivityResult handles as a capture. Otherwise the picker is started.
                // onActivityResult acts only on codes 301, 302 and 508.
                if (fleetInfo!!.isFaceAuthenticationEnabled()) {
                    imageUtils?.cameraRequestCode = 301
                    imageUtils?.startCamera()
                } else {
                    imageUtils?.pickImage()
                }
            }
            R.id.tvLogout -> {
                appManager.askUserToLogout(this)
            }

            R.id.llBack -> {
                performBackAction()
            }

            R.id.llEdit -> {
                appManager.logFirebaseEvent("hamburger_profile_edit")
                performEditAction()
            }

            R.id.btnDoneEditing -> {
                updateProfile()
            }

            R.id.tvCancel -> {
                performCancelAction()
            }
            R.id.rlSignupdetails -> {
                signupData()
            }

            // metTeam is disabled outside edit mode, so this branch opens the spinner only while
            // editing.
            R.id.metTeam -> {
                spnTeams?.performClick()
            }
            // Deletion is not sent directly; it waits for the confirm button in
            // showDeleteAccountDialog.
            R.id.btnDeleteAccount -> {
                val title = getString(R.string.delete_account)
                val message = getString(R.string.confirm_delete_Account)
                val positiveButton = getString(R.string.yes_text)
                val negativeButton = getString(R.string.cancel_text)
                showDeleteAccountDialog(title, message, positiveButton, negativeButton)
            }
        }
    }

    /**
     * this function is used for showing the delete option dialog with delete account,
     */
    private fun showDeleteAccountDialog(title: String, message: String, positiveButton: String, negativeButton: String) {
        // Any exception while building or showing the dialog is printed and swallowed, so the
        // screen stays as it was.
        try {
            // A translucent, title-less dialog dimmed to 0.6 behind it. Tapping outside or
            // pressing back cancels it without deleting.
            val optionsDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
            optionsDialog.setContentView(R.layout.dialog_options)
            optionsDialog.window!!.attributes.dimAmount = 0.6f
            optionsDialog.window!!.attributes.windowAnimations = R.style.CustomDialogStyle
            optionsDialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            optionsDialog.setCancelable(true)
            optionsDialog.setCanceledOnTouchOutside(true)
            val tvTitle: TextView = optionsDialog.findViewById(R.id.tvTitle)
            val tvMessage: TextView = optionsDialog.findViewById(R.id.tvMessage)
            tvTitle.text = title
            tvMessage.text = Utils.fromHtml(message)
            val btnOk = optionsDialog.findViewById<Button>(R.id.btnOk)
            // The confirm button is coloured red.
            btnOk.setTextColor(this.getColor(R.color.red))
            val btnCancel = optionsDialog.findViewById<Button>(R.id.btnCancel)
            btnOk.text = positiveButton
            btnCancel.text = negativeButton
            // The dialog closes before deleteAccount opens its progress dialog.
            btnOk.setOnClickListener {
                optionsDialog.dismiss()
                deleteAccount()
            }
            btnCancel.setOnClickListener { optionsDialog.dismiss() }
            optionsDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /***
     * This function is used to hide the keyboard on pausing the app
     */
    override fun onPause() {
        // Hides the keyboard before the normal pause handling runs.
        Utils.hideSoftKeyboard(this)
        super.onPause()
    }

    /**
     * this function is used for handling operation performed after clicking on edit button
     */
    private fun performEditAction() {
        // Enters edit mode: the lock icons, the edit row and the delete button are hidden, and the
        // new-password rows and save button are shown.
        tvCancel.visibility = View.VISIBLE
        ViewUtils.hide(imgRightLockPhone,
            imgRightLockPassword,
            imgRightLockName,
            imgRightLockTeam,
            llEdit,
            btnDeleteAccount)
        ViewUtils.show(llNewPassword, llRetypePassword, btnDoneEditing)
        // Only name, phone and current password become editable; email stays read-only.
        ViewUtils.setFocusableInTouchMode(true, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0,
            0,
            R.drawable.ic_password_show,
            0,
            metPassword,
            metNewPassword,
            metRetypePassword)
        // All three password fields start masked, so the three show flags are reset to match.
        ViewUtils.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, metPassword, metNewPassword, metRetypePassword)
        isPasswordShowing = false
        isConfirmPasswordShowing = false
        isNewPasswordShowing = false
        metName.requestFocus()

        // performCancelAction fills metPassword with the sample_password text, so clearing all
        // three fields here is required. updateProfile treats three empty fields as "no password
        // change".
        metPassword.hint = Restring.getString(this, R.string.current_password)
        metPassword.setText("")
        metNewPassword.setText("")
        metRetypePassword.setText("")

        // Enabling metTeam lets its click reach onClick and open the spinner.
        metTeam.isEnabled=true
        metTeam.setFloatingLabelText(Restring.getString(this, R.string.select_your_team))
        tvAccountDetails.text = Restring.getString(this, R.string.edit)
        tvAccountDetails.text =
            Restring.getString(this, R.string.edit_account_details)
        metName.requestFocus()
        Utils.showSoftKeyboard(this, metName)
        // The left icons switch to their edit-mode set; setNormalIcons restores the light set.
        setEditIcons()
    }

    /**
     * Function used when user will press the cancel button
     */
    internal fun performCancelAction() {
        // Leaves edit mode by reversing performEditAction. updateProfile also calls it when
        // nothing has changed.
        ViewUtils.show(llEdit, imgRightLockPhone,
            imgRightLockPassword,
            imgRightLockName,
            imgRightLockTeam, btnDeleteAccount)
        ViewUtils.hide(tvCancel, llNewPassword, llRetypePassword, btnDoneEditing)
        // The fields lose touch focus, the eye icon is removed and the current-password field is
        // masked again.
        ViewUtils.setFocusableInTouchMode(false, metName, metPhone, metPassword)
        ViewUtils.setCompoundDrawables(0, 0, 0, 0, metPassword)
        metPassword.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        tvAccountDetails.text = Restring.getString(this, R.string.account_details)
        Utils.hideSoftKeyboard(this)
        setNormalIcons()
        metPassword.hint = Restring.getString(this, R.string.password_hint)
        // Fills metPassword with the sample_password string so the masked field is not empty in
        // view mode; performEditAction clears it again.
        metPassword.setText(Restring.getString(this, R.string.sample_password))
        metName.clearFocus()
        metPhone.clearFocus()
        metPassword.clearFocus()
        metTeam.isEnabled=false
        metTeam.setFloatingLabelText(Restring.getString(this, R.string.team))
        // Name and phone are reset from fleetInfo, which drops any unsaved edits to them.
        if (fleetInfo != null) {
            metName.setText(fleetInfo!!.name)
            metPhone.setText(fleetInfo!!.phone)
        }
        // Scrolls back to the top so the profile header is in view.
        scrollProfile.smoothScrollTo(0, 0)
    }

    /**
     * this function works on the result of permissions which driver allows after viewing permission
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // An empty permissions array, as when a request is interrupted, is ignored.
        if (permissions.isEmpty()) {
            return
        }

        // When every result is granted, nothing further happens.
        val areAllGranted = grantResults
            .all { granted: Int -> granted == PackageManager.PERMISSION_GRANTED }
        if (!areAllGranted) {
            var goToSettings = false
            // Each permission is sorted into one of three cases. A permission with a rationale to
            // show is logged as denied, and one already granted is logged as allowed. Any other is
            // treated as "never ask again" and asks for the settings dialog. For example, one
            // permanently refused permission among two is enough to show it.
            for (perm in permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this@ProfileActivity,
                        perm)) {
                    Log.e("denied", perm)
                } else {
                    if (ActivityCompat.checkSelfPermission(this@ProfileActivity, perm)
                        == PackageManager.PERMISSION_GRANTED) {
                        Log.e("allowed", perm)
                    } else {
                        Log.e("set to never ask again", perm)
                        goToSettings = true
                    }
                }
            }
            // The dialog cannot be cancelled, so only its two buttons clear
            // isPermissionDialogShowing. The flag is raised just after the dialog is shown.
            if (goToSettings && !isPermissionDialogShowing) {
                AlertDialog.Builder(this)
                    .setTitle(Restring.getString(this, R.string.location_permission_necessary))
                    .setMessage(Restring.getString(this, R.string.location_permission_message))
                    .setPositiveButton(Restring.getString(this, R.string.go_to_settings_text)) { dialogInterface: DialogInterface?, i: Int ->
                        // open this app's details page in the system settings
                        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                            Uri.fromParts("package", packageName, null))
                        // Opens this app's settings page in a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        isPermissionDialogShowing = false
                    }
                    .setNegativeButton("Cancel") { dialogInterface: DialogInterface?, i: Int -> isPermissionDialogShowing = false }
                    .setCancelable(false)
                    .create()
                    .show()
                isPermissionDialogShowing = true
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same key that render reads, so a recreated activity restores the same
        // fleetInfo.
        outState.putParcelable(FleetInfo::class.java.name,
            fleetInfo)
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Routes system back through performBackAction instead of calling super, so the updating
        // guard applies here as well.
        this.performBackAction()
    }

    private fun performBackAction() { // User should not be able to press the
        // back option while updating data.
        if (isProfileUpdating) {
            Utils.snackBar(this,
                Restring.getString(this, R.string.please_wait_while_updating_data_text),
                imgUserImage, 2)
            return
        }
        Utils.hideSoftKeyboard(this)
        val bundle = Bundle()
        // The caller receives the current fleetInfo as a RESULT_OK extra, keyed by the FleetInfo
        // class name.
        bundle.putParcelable(FleetInfo::class.java.name,
            fleetInfo)
        val intent = Intent()
        intent.putExtras(bundle)
        setResult(RESULT_OK, intent)
        Transition.exit(this)
    }

    /**
     * this function works on the result of image selected from gallery or taken from camera
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK is ignored for every request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == 301) {
                // image taken with the camera
                compressAndSaveImageBitmap()
                appManager.logFirebaseEvent("profile_image_camera")
            } else if (requestCode == 302) {
                // image picked from the gallery
                try {
                    // The picked content Uri is copied into imageUtils before compressing. An
                    // IOException shows a snackbar and nothing is uploaded.
                    imageUtils!!.copyFileFromUri(data!!.data)
                    compressAndSaveImageBitmap()
                    appManager.logFirebaseEvent("profile_image_gallery")
                } catch (e: IOException) {
                    e.printStackTrace()
                    Utils.snackBar(this,
                        Restring.getString(this, R.string.could_not_read_from_source_text),
                        findViewById(R.id.rlParent), 0)
                }
            } else if (requestCode == 508) {
                // Only the field is replaced; render is not called again, so the views keep their
                // current text.
                fleetInfo = data!!.getParcelableExtra(FleetInfo::class.java.name)
            }
        }
    }

    /**
     * this function compresses the image taken from gallery and camera and then displays it in image view
     */
    private fun compressAndSaveImageBitmap() {
        // When compression yields no path, a snackbar is shown and no upload is started.
        val imagePath = imageUtils!!.compressImage()
        if (imagePath == null) {
            Utils.snackBar(this,
                Restring.getString(this, R.string.could_not_read_from_source_text),
                findViewById(R.id.rlParent), 0)
            return
        }
        // The local file is shown as the circular preview before the upload finishes.
        PicassoUtils.loadCircularImage(imagePath,
            imgUserImage,
            R.mipmap.profile_placeholder)
        uploadProfilePic(imagePath)
    }

    /**
     * this function is used to call the webservice for uploading the image of the driver
     */
    internal fun uploadProfilePic(userImage: String) {
        // The timezone sent is the negated minute offset, so an offset of -330 is sent as 330. The
        // file goes out as the fleet_image multipart part.
        isProfileUpdating = true
        loadingSpinner.visibility = View.VISIBLE
        val params = MultipartParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("timezone", -Dependencies.getTimeZoneInMinutes())
            .add("device_type", Dependencies.getDeviceType(this))
            .add("device_token", Dependencies.getDeviceToken(this))
            .addFile("fleet_image", File(userImage))
            .build()
        // The callback receives this activity and the local image path.
        RestClient.getApiInterface(this).uploadProfilePic(params.map)
            .enqueue(ProfilePicUploadCallback(this, userImage))
    }

    /**
     * this function is used to call the webservcie for uplodating profile of driver
     */
    private fun updateProfile() {
        // Checks run in this order: phone, name, then the password fields. The first failure sets
        // an error on its field and stops without sending anything.
        Utils.hideSoftKeyboard(this)
        var phone = Utils.get(metPhone)
        // Phone is also stripped of all special characters.
        phone = phone.replace("[^\\d.]".toRegex(),
            "")
        // The phone is validated after stripping, so "+1 (234) 567-890" is checked and sent as
        // "1234567890". Dots are kept.
        if (!Utils.isValidPhoneNumber(phone)) {
            Utils.setErrorOn(metPhone,
                Restring.getString(this, R.string.invalid_phone_number))
            return
        }
        val name = Utils.get(metName)
        // An empty name stops the update here.
        if (Utils.isEmpty(metName, Restring.getString(this, R.string.required))) {
            return
        }
        // names[0] becomes first_name, and names[1], when present, becomes last_name; a
        // single-element result sends an empty last_name.
        val names = Utils.splitViaFirstCharacter(name, ' ')
        val firstName = names[0]
        val lastName = if (names.size > 1) names[1] else ""
        // Changes are measured against the values stored in fleetInfo. The team is compared only
        // when the team row is shown.
        val nameChanged = name != Utils.assign(fleetInfo!!.name)
        val phoneChanged = phone != Utils.assign(fleetInfo!!.phone)
        var teamChanged = false
        if (fleetInfo!!.showTeam()) {
            val fleetTeam = fleetInfo!!.getSelectedTeam(this)
            val currentTeam = metTeam.text.toString()
            teamChanged = fleetTeam != currentTeam
        }
        var oldPassword: String? = null
        var newPassword: String? = null
        // With all three password fields empty and no change to name, phone or team, the screen
        // simply leaves edit mode and no request is sent.
        if (metPassword.text.toString() == "" && metNewPassword.text
                .toString() == "" && metRetypePassword.text.toString() == "") {
            if (!phoneChanged && !nameChanged && !teamChanged) {
                performCancelAction()
                return
            }
        } else {
            // Once any password field has text, all three are required.
            if (Utils.areEmpty(metPassword,
                    metNewPassword,
                    metRetypePassword)) {
                return
            }
            oldPassword = Utils.get(metPassword)
            newPassword = Utils.get(metNewPassword)
            val retypePassword = Utils.get(metRetypePassword)
            // The trimmed new password is compared with the untrimmed old one, so old "secret1"
            // and new " secret1 " are rejected as equal.
            if (newPassword.trim { it <= ' ' } == oldPassword) {
                Utils.setErrorOn(metRetypePassword,
                    Restring.getString(this, R.string.use_another_password))
                return
            }
            val minimumLength = 6
            // Length is checked on the untrimmed value, so "abcde" (5) is rejected and "abcdef"
            // (6) passes.
            if (newPassword.length < minimumLength) {
                Utils.setErrorOn(metRetypePassword,
                    Restring.getString(this, R.string.password_too_short))
                return
            }
            // Both sides are trimmed before comparing, so trailing spaces in either field do not
            // cause a mismatch.
            if (retypePassword.trim { it <= ' ' } != newPassword.trim { it <= ' ' }) {
                Utils.setErrorOn(metRetypePassword,
                    Restring.getString(this, R.string.password_not_match))
                return
            }
            appManager.logFirebaseEvent("hamburger_password")
            appManager.logFirebaseEvent("hamburger_retype_password")
        }
        // Set only after every check passes, so a failed check never blocks the back button.
        isProfileUpdating = true
        if (nameChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_name")
        }
        if (phoneChanged) {
            appManager.logFirebaseEvent("hamburger_profile_edit_phone")
        }
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
            .add("timezone", -Dependencies.getTimeZoneInMinutes())
            .add("device_type", Dependencies.getDeviceType(this))
            .add("device_token", Dependencies.getDeviceToken(this))
            .add("username", name)
            .add("first_name", firstName)
            .add("last_name", lastName)
            .add("phone", phone)
        // Passwords are added only when the password fields were used; otherwise only the profile
        // fields are sent.
        if (oldPassword != null) {
            builder.add("old_password", oldPassword)
            builder.add("new_password", newPassword)
        }
        // When the field still shows the select_text prompt, the empty string resource is sent as
        // the team.
        val team = if (metTeam.text.toString() == Restring.getString(this, R.string.select_text)) {
            Restring.getString(this, R.string.empty)
        }  else{
            metTeam.text
        }
        builder.add("team", team)
        val params = builder.build()
        // The callback receives this activity along with the name and phone that were sent.
        RestClient.getApiInterface(this).editProfile(params.map)
            .enqueue(ProfileUpdateCallback(this, name, phone))
    }

    /**
     * this function is set edit icons
     */
    private fun setEditIcons() {
        // Darker icons are used for edit mode.
        imgLeftPhone.setImageResource(R.drawable.ic_phone)
        imgLeftUser.setImageResource(R.drawable.ic_user)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field)
        imgLeftTeam.setImageResource(R.drawable.team_icon)
    }

    /**
     * this function set normal icons
     */
    private fun setNormalIcons() {
        // The light variants are used for view mode.
        imgLeftPhone.setImageResource(R.drawable.ic_phone_light)
        imgLeftUser.setImageResource(R.drawable.ic_user_light)
        imgLeftPassword.setImageResource(R.drawable.ic_icon_lock_field_light)
        imgLeftTeam.setImageResource(R.drawable.team_icon_light)
    }

    /**
     * this function is invoked when user clicks the submit button in keyboard
     *
     * @param v        - returns the tiew
     * @param actionId - id of the action performed
     * @param event    - the key event, if any
     * @return - returns the boolean after executing the method
     */
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Done triggers the same path as tapping save. Returning false leaves the event
        // unconsumed, so the keyboard's default handling still runs.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            btnDoneEditing.performClick()
        }
        return false
    }

    /**
     * this function is used to call the signupdada webservice to open the signup page
     */
    private fun signupData() {
        // The request sends fleet_id converted with Utils.toInt and a fixed mobile_device value of
        // 1; SignupDataCallback handles the response.
        val builder = CommonParams.Builder()
        builder.add("fleet_access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
            .add("mobile_device", 1)
        val params = builder.build()
        RestClient.getApiInterface(this).viewSignupFleet(params.map)
            .enqueue(SignupDataCallback(this))
    }

    /**
     * this function is used to get team and tags detils from the server
     */
    private fun getTeamAndTagsDetails() {
        // Only the access token is sent. TeamAndTagsCallback handles the response.
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        val params = builder.build()
        RestClient.getApiInterface(this).getTeamTagsOnSignup(params.map)
            .enqueue(TeamAndTagsCallback(this))
    }

    /**
     * this function is used to set the teams of the driver
     *
     * @param pojo - model class containing teams
     */
    internal fun setTeams(pojo: UniversalPojo) {
        // A null team list becomes an empty adapter, and the spinner then selects index 0.
        val dropdownList = pojo.teams ?: ArrayList()
        val adapter = ArrayAdapter(this,
            R.layout.layout_custom_field_drop_down_list_item,
            dropdownList)
        spnTeams!!.adapter = adapter
        // Choosing an entry copies its text into metTeam, which updateProfile later reads and
        // compares.
        spnTeams!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                metTeam.setText(dropdownList[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Keeps the last entry whose trimmed text matches the stored team, ignoring case, and
        // falls back to index 0. For example, a stored " North " matches "north" at index 2 and
        // selects 2.
        var index = 0
        for (i in dropdownList.indices) {
            val selectedTeam: String = fleetInfo!!.getSelectedTeam(this).trim { it <= ' ' }
            val listedTeam: String = dropdownList[i].trim { it <= ' ' }
            if (selectedTeam.equals(listedTeam, ignoreCase = true)) {
                index = i
            }
        }
        spnTeams!!.setSelection(index)
    }

    private fun deleteAccount() {
        // A progress dialog is shown before the request is sent. fleet_id comes from Dependencies,
        // not from fleetInfo, and DeleteAccountCallback handles the response.
        ProgressDialog.show(this)
        val builder = CommonParams.Builder()
        val params = builder.add("access_token",
            Dependencies.getAccessToken(this))
            .add("fleet_id", Dependencies.getFleetId(this)).build()
        RestClient.getApiInterface(this)
            .deleteAccount(params.map)
            .enqueue(DeleteAccountCallback(this))
    }
}
