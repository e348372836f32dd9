/*
 * Renders a sign-up template received in the intent and submits its values. Image fields are drawn
 * by SignupTemplateImageView, and all other fields appear as read-only text giving label and
 * value. Activity and permission results are forwarded to the image view of customFieldPosition.
 * save checks for running uploads and empty mandatory fields, then calls editSignupFleet with
 * UpdateSignupCallback, which stores the answered FleetInfo and calls onBackPressed to return it.
 */
package com.obvalin.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.SignupTemplateImageView
import com.obvalin.dialog.ProgressDialog
import com.obvalin.model.CustomField
import com.obvalin.model.FleetInfo
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

/**
 * The sign-up details: each field of the template the server gave, image fields through
 * SignupTemplateImageView. Save sends the values by label; back, or a save, returns the FleetInfo.
 */
class VerificationActivity : BaseActivity() {
    /** The field whose images the camera or the gallery is adding to. */
    var customFieldPosition: CustomField? = null
    var fleetInfo: FleetInfo? = null
    private var template = ArrayList<CustomField>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        // save dereferences fleetInfo with !!, so the extra must be present for saving to work.
        fleetInfo = intent.getParcelableExtra(FleetInfo::class.java.name)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.signup_details)
        findViewById<View>(R.id.llBack).setOnClickListener { onBackPressed() }
        findViewById<View>(R.id.btnSave).setOnClickListener { save() }
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        template = intent.getSerializableExtra(SIGNUP_TEMPLATE) as ArrayList<CustomField>? ?: ArrayList()
        val llCustomFields = findViewById<LinearLayout>(R.id.llCustomFields)
        for (customField in template) {
            if (customField.data_type == IMAGE) {
                llCustomFields.addView(SignupTemplateImageView(this).render(customField))
            } else {
                val textView = layoutInflater.inflate(R.layout.item_custom_field_text, llCustomFields, false) as TextView
                // Label and value sit on two lines; fleet_data is preferred over data, and the
                // value is empty when both are null.
                textView.text = customField.getLabelName(this) + "\n" + (customField.fleet_data ?: customField.data ?: "")
                llCustomFields.addView(textView)
            }
        }
    }

    /**
     * Refused while an image is still uploading or a mandatory field has no value; otherwise one
     * call sends every field's value under its label.
     */
    private fun save() {
        if (template.any { it.getListener()?.getStatus()?.isProcessing == true }) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_updating_data_text), 2)
            return
        }
        if (template.any { it.isMandatory && it.hasNoValue }) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_enter_required_fields))
            return
        }
        val builder = CommonParams.Builder()
            .add("fleet_access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", Utils.toInt(fleetInfo!!.fleet_id))
        // A field without a label is skipped, because its value would have no key; the continue
        // inside the argument moves on to the next field.
        for (customField in template) builder.add(customField.label ?: continue, customField.shownValue)
        // UpdateSignupCallback dismisses this dialog on either outcome.
        ProgressDialog.show(this)
        RestClient.getApiInterface(this).editSignupFleet(builder.build().map).enqueue(UpdateSignupCallback(this))
    }

    /**
     * Yields null when no field is current or the field has no listener or view.
     */
    private fun currentImageView() = customFieldPosition?.getListener()?.getView() as SignupTemplateImageView?

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK || data == null) return
        val uris = ArrayList<Uri>()
        val clipData = data.clipData
        // A multiple selection arrives as clipData and a single pick as data.data; both forms end
        // up in one list.
        if (clipData != null) for (i in 0 until clipData.itemCount) uris.add(clipData.getItemAt(i).uri)
        else data.data?.let { uris.add(it) }
        // Only request codes 512 and 563 are handled, and only when at least one Uri was returned.
        if ((requestCode == 512 || requestCode == 563) && uris.isNotEmpty()) {
            ProgressDialog.show(this)
            currentImageView()?.updateMultipleImages(uris)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is passed to the current field's image view, whatever the
        // request code.
        currentImageView()?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onBackPressed() {
        // The result is always OK and carries fleetInfo, either as updated by save or unchanged.
        setResult(RESULT_OK, Intent().putExtra(FleetInfo::class.java.name, fleetInfo))
        Transition.exit(this)
    }

    companion object {
        const val SIGNUP_TEMPLATE = "signup_template"
        /**
         * A field whose data_type equals this value is rendered with SignupTemplateImageView.
         */
        private const val IMAGE = "image"
    }
}
