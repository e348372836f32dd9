/*
 * Collects payout details for one of three modes, chosen by the integer extra "payout_mode", and
 * optionally starts from a PayoutDetails parcel. onCreate reads both extras, binds the views, sets
 * hints, then shows the panel for the selected mode and fills fields from the stored details. Save
 * validates the fields for that mode, builds the request parameters and enqueues the registration
 * call. While building the parameters it also copies the entered values into payoutDetails. Back
 * or close rebuilds payoutDetails from the current fields and returns it as the activity result.
 * selectedMode and payoutDetails are the state that all of these steps share.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.PayoutDetails
import com.obvalin.plugin.MaterialEditText
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

class PayTmDetailsActivity : BaseActivity(), View.OnClickListener {

    private lateinit var metName: MaterialEditText
    private lateinit var metPaytmEmail: MaterialEditText
    private lateinit var metPaytmNumber: MaterialEditText
    private lateinit var metIfsc: MaterialEditText
    private lateinit var metBankPhoneNumber: MaterialEditText
    private var btnSave: Button? = null
    private lateinit var metUpiPhoneNumber: MaterialEditText
    private lateinit var metVPA: MaterialEditText
    private lateinit var metAccountNumber: MaterialEditText

    private var vPaytmDetails: View? = null
    private var vBankDetails: View? = null
    private var vUpiDetails: View? = null

    /**
     * Stays -1 when the activity starts without extras; no branch of any when block matches it, so
     * no panel is shown and validate lets it through.
     */
    private var selectedMode: Int = -1
    /**
     * Details passed in by the caller, or null when there are none. getRequestParams creates it if
     * it is still null, and performBackAction returns it.
     */
    private var payoutDetails: PayoutDetails? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_paytm_details)
        val extras = intent.extras
        if (extras != null) {
            // Bundle.getInt gives 0 when the key is missing, and 0 also matches no mode.
            selectedMode = extras.getInt("payout_mode")
            payoutDetails = extras.getParcelable<PayoutDetails>("payment_details_data")
        }
        // The order matters because setStrings and setData touch lateinit fields that initViews
        // assigns. Calling them first would throw UninitializedPropertyAccessException.
        initViews()
        setStrings()
        setData()
    }

    private fun initViews() {
        vPaytmDetails = findViewById(R.id.vPaytmDetails)
        vUpiDetails = findViewById(R.id.vUpiDetails)
        vBankDetails = findViewById(R.id.vBankDetails)
        btnSave = findViewById(R.id.btnSavePaymentDetails)
        metName = findViewById(R.id.metPaytmFirstName)
        metUpiPhoneNumber = findViewById(R.id.metUpiPhoneNumber)
        metAccountNumber = findViewById(R.id.metBankDetailsAccountNumber)
        metVPA = findViewById(R.id.metUpiVpa)
        metPaytmNumber = findViewById(R.id.metPaytmPhoneNumber)
        metPaytmEmail = findViewById(R.id.metPaytmEmail)
        metIfsc = findViewById(R.id.metBankDetailsIfsc)
        metBankPhoneNumber = findViewById(R.id.metBankDetailPhone)
        val llCloseMenu = findViewById<LinearLayout>(R.id.llCloseMenu)
        // onClick tells these two views apart by their ids.
        Utils.setOnClickListener(this, btnSave, llCloseMenu)
    }

    private fun setData() {
        // Payout modes: 1 = UPI, 2 = bank account, 3 = Paytm
        when (selectedMode) {
            1 -> vUpiDetails!!.visibility = View.VISIBLE
            2 -> vBankDetails!!.visibility = View.VISIBLE
            3 -> vPaytmDetails!!.visibility = View.VISIBLE
        }
        // Only clears fields when the stored mode differs from the chosen one. Example: stored
        // mode 1, selectedMode 2 clears the bank fields, and the block below still fills the UPI
        // fields, which sit in a hidden panel.
        if (payoutDetails != null && selectedMode != payoutDetails!!.transferMode) {
            clearPreviousData(selectedMode)
        }
        if (payoutDetails != null) {
            // Prefill follows the stored mode, not selectedMode, so a changed mode leaves the
            // visible panel blank.
            when (payoutDetails!!.transferMode) {
                1 -> {
                    metUpiPhoneNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                    metVPA.setText(payoutDetails!!.beneficiaryVPA)
                }
                2 -> {
                    metAccountNumber.setText(payoutDetails!!.beneficiaryAccount)
                    metBankPhoneNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                    metIfsc.setText(payoutDetails!!.beneficiaryIFSC)
                }
                // A stored e-mail takes precedence, and name and phone are filled only when it is
                // empty. getRequestParams uses the same choice.
                3 -> if (!Utils.isEmpty(payoutDetails!!.beneficiaryEmail)) {
                    metPaytmEmail.setText(payoutDetails!!.beneficiaryEmail)
                } else {
                    metName.setText(payoutDetails!!.beneficiaryName)
                    metPaytmNumber.setText(payoutDetails!!.beneficiaryPhoneNo)
                }
            }
        }
    }

    private fun setStrings() {
        // Each hint is the label plus Utils.asterisk passed through Html.fromHtml, so any HTML in
        // that text is rendered. The floating label shows the plain label without it.
        metName.hint = Html.fromHtml(Restring.getString(this, R.string.name)
                + Utils.asterisk)
        metName.setFloatingLabelText(Restring.getString(this,
                R.string.name))

        metAccountNumber.hint = Html.fromHtml(Restring.getString(this,
                R.string.account_number)
                + Utils.asterisk)
        metAccountNumber.setFloatingLabelText(Restring.getString(this,
                R.string.account_number))

        metIfsc.hint = Html.fromHtml(Restring.getString(this, R.string.ifsc)
                + Utils.asterisk)
        metIfsc.setFloatingLabelText(Restring.getString(this, R.string.ifsc))

        metBankPhoneNumber.hint = Html.fromHtml(Restring.getString(this,
                R.string.phone)
                + Utils.asterisk)
        metBankPhoneNumber.setFloatingLabelText(Restring.getString(this,
                R.string.phone))

        metUpiPhoneNumber.hint = Html.fromHtml(Restring.getString(this,
                R.string.phone)
                + Utils.asterisk)
        metUpiPhoneNumber.setFloatingLabelText(Restring.getString(this,
                R.string.phone))

        metPaytmNumber.hint = Html.fromHtml(Restring.getString(this,
                R.string.phone)
                + Utils.asterisk)
        metPaytmNumber.setFloatingLabelText(Restring.getString(this,
                R.string.phone))

        metPaytmEmail.hint = Html.fromHtml(Restring.getString(this,
                R.string.email)
                + Utils.asterisk)
        metPaytmEmail.setFloatingLabelText(Restring.getString(this,
                R.string.email))

        metVPA.hint = Html.fromHtml(Restring.getString(this,
                R.string.vpa)
                + Utils.asterisk)
        metVPA.setFloatingLabelText(Restring.getString(this,
                R.string.vpa))

    }

    private fun registerPaymentMethod() {
        // validate has already shown a snackbar when it fails, so the call returns here and no
        // request is sent.
        if (!validate()) return
        // getRequestParams also updates payoutDetails, before any response arrives. The callback
        // receives this activity.
        val call = RestClient.getApiInterface(this).registerPaytmAccount(getRequestParams().build().map)
        call.enqueue(RegisterPaymentMethodCallback(this))
    }

    private fun getRequestParams(): CommonParams.Builder {
        // Gives the entered values somewhere to go when the caller passed no details.
        if (payoutDetails == null) {
            payoutDetails = PayoutDetails()
        }
        val builder = CommonParams.Builder()
        builder.add("access_token", Dependencies.getAccessToken(this))
        // The mode is sent as-is for every case, including values outside 1 to 3, which then add
        // no beneficiary fields.
        builder.add("transferMode", selectedMode)
        when (selectedMode) {
            1 -> {
                builder.add("beneficiaryPhoneNo", Utils.get(metUpiPhoneNumber))
                builder.add("beneficiaryVPA", Utils.get(metVPA))
                payoutDetails!!.transferMode = 1
                payoutDetails!!.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                payoutDetails!!.beneficiaryVPA = Utils.get(metVPA)
            }
            2 -> {
                builder.add("beneficiaryPhoneNo", Utils.get(metBankPhoneNumber))
                builder.add("beneficiaryAccount", Utils.get(metAccountNumber))
                builder.add("beneficiaryIFSC", Utils.get(metIfsc))
                payoutDetails!!.transferMode = 2
                payoutDetails!!.beneficiaryAccount = Utils.get(metAccountNumber)
                payoutDetails!!.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                payoutDetails!!.beneficiaryIFSC = Utils.get(metIfsc)
            }
            3 -> {
                payoutDetails!!.transferMode = 3
                // E-mail wins when present. Example: a name and phone with a blank e-mail sends
                // beneficiaryName and beneficiaryPhoneNo, while any non-blank e-mail sends only
                // beneficiaryEmail. Fields that are not sent keep their old values in
                // payoutDetails.
                if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                    builder.add("beneficiaryName", Utils.get(metName))
                    builder.add("beneficiaryPhoneNo", Utils.get(metPaytmNumber))
                    payoutDetails!!.beneficiaryName = Utils.get(metName)
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                } else {
                    builder.add("beneficiaryEmail", Utils.get(metPaytmEmail))
                    payoutDetails!!.beneficiaryEmail = Utils.get(metPaytmEmail)
                }
            }
        }
        return builder
    }

    /**
     * Returns false after showing a snackbar for the first rule that fails. Modes other than 1, 2
     * and 3 always pass.
     */
    private fun validate(): Boolean {
        if (selectedMode == 1 && (Utils.isEmpty(Utils.get(metUpiPhoneNumber)) || Utils.isEmpty(Utils.get(metVPA)))) {
            Utils.snackBar(this,
                    Restring.getString(this, R.string.please_enter_required_fields))
            return false
        } else if (selectedMode == 2 && (Utils.isEmpty(Utils.get(metAccountNumber)) || Utils.isEmpty(Utils.get(metBankPhoneNumber)) || Utils.isEmpty(Utils.get(metIfsc)))) {
            Utils.snackBar(this,
                    Restring.getString(this, R.string.please_enter_required_fields))
            return false
        } else if (selectedMode == 3) {
            // Paytm needs either name and phone, or an e-mail
            if ((Utils.isEmpty(Utils.get(metName)) || Utils.isEmpty(Utils.get(metPaytmNumber))) && Utils.isEmpty(Utils.get(metPaytmEmail))) {
                // Example: name blank, phone filled, e-mail blank fails here. Name blank with
                // e-mail "x" passes this check and moves on to the format check.
                Utils.snackBar(this,
                        Restring.getString(this, R.string.please_enter_required_fields))
                return false

            } else if (!Utils.isEmpty(Utils.get(metPaytmEmail)) && !Utils.isEmailValid(Utils.get(metPaytmEmail))) {
                // Only a non-empty e-mail is format-checked, so the name-and-phone path never
                // reaches isEmailValid.
                Utils.snackBar(this,
                        Restring.getString(this, R.string.invalid_email))
                return false
            }
        }
        return true
    }

    /**
     * The system back press and the close view take the same path, both reporting no update.
     */
    override fun onBackPressed() {
        performBackAction(false)
    }

     /**
      * Not private, unlike the other helpers. isUpdated goes into the result under
      * "is_data_updated". When payoutDetails is null nothing is rebuilt, and a null parcel is
      * returned.
      */
     fun performBackAction(isUpdated: Boolean) {
        if (payoutDetails != null) {
            // Blanking every beneficiary field first means only the values for the current mode
            // survive in the returned object.
            payoutDetails!!.beneficiaryEmail = ""
            payoutDetails!!.beneficiaryPhoneNo = ""
            payoutDetails!!.beneficiaryName = ""
            payoutDetails!!.beneficiaryIFSC = ""
            payoutDetails!!.beneficiaryAccount = ""
            payoutDetails!!.beneficiaryVPA = ""
            when (selectedMode) {
                1 -> {
                    payoutDetails!!.transferMode = 1
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metUpiPhoneNumber)
                    payoutDetails!!.beneficiaryVPA = Utils.get(metVPA)
                }
                2 -> {
                    payoutDetails!!.transferMode = 2
                    payoutDetails!!.beneficiaryAccount = Utils.get(metAccountNumber)
                    payoutDetails!!.beneficiaryPhoneNo = Utils.get(metBankPhoneNumber)
                    payoutDetails!!.beneficiaryIFSC = Utils.get(metIfsc)
                }
                3 -> {
                    payoutDetails!!.transferMode = 3
                    // Same e-mail-first rule as getRequestParams, so the returned object matches
                    // what save would send.
                    if (Utils.isEmpty(Utils.get(metPaytmEmail))) {
                        payoutDetails!!.beneficiaryName = Utils.get(metName)
                        payoutDetails!!.beneficiaryPhoneNo = Utils.get(metPaytmNumber)
                    } else {
                        payoutDetails!!.beneficiaryEmail = Utils.get(metPaytmEmail)
                    }

                }
            }
        }
        // Hides the keyboard before the screen leaves.
        Utils.hideSoftKeyboard(this)
        val bundle = Bundle()
        bundle.putBoolean("is_data_updated", isUpdated)
        // The details object goes under the key "payout_mode", the same key name that onCreate
        // reads as an int. The receiver must read it as a parcelable.
        bundle.putParcelable("payout_mode", payoutDetails)
        // The result is set before Transition.exit is called.
        setResult(RESULT_OK, Intent().putExtras(bundle))
        Transition.exit(this)
    }

    /**
     * Only the save and close ids are handled. Any other click is ignored.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.llCloseMenu -> performBackAction(false)
            R.id.btnSavePaymentDetails -> registerPaymentMethod()
        }

    }

    /**
     * Clears only the fields of the given mode. The other panels keep their text.
     */
    private fun clearPreviousData(mode: Int) {
        when (mode) {
            1 -> {
                metUpiPhoneNumber.setText("")
                metVPA.setText("")
            }
            2 -> {
                metAccountNumber.setText("")
                metBankPhoneNumber.setText("")
                metIfsc.setText("")
            }
            3 -> {
                metPaytmEmail.setText("")
                metName.setText("")
                metPaytmNumber.setText("")
            }
        }
    }
}
