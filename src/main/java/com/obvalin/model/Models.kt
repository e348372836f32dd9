package com.obvalin.model

import android.content.Context
import android.view.View
import com.google.gson.annotations.SerializedName
import com.obvalin.appdata.Constants
import java.io.Serializable

/** A push message about the agent's account. */
class AppNotification(var registration_status: Int = 0)

/** A field of the sign-up template; fleet_data and data hold its value. */
class CustomField : Serializable {
    var label: String? = null
    var display_name: String? = null
    var data_type: String? = null
    var fleet_data: String? = null
    var data: String? = null
    var required: Int = 0
    var read_only: Int = 0

    @Transient
    private var listener: Listener? = null

    /** Whether the value changed since the server last saw it. */
    @Transient
    private var needsUpdate = false

    val isMandatory: Boolean
        get() = required == 1

    val isReadOnly: Boolean
        get() = read_only == 1

    /** The value the screen shows: fleet_data unless it has no value, else data. */
    val shownValue: String?
        get() = fleet_data.takeUnless { it.isNoValue() } ?: data

    /** Whether the shown value is null, empty or an empty list ("[]"). */
    val hasNoValue: Boolean
        get() = shownValue.isNoValue()

    private fun String?.isNoValue() = isNullOrEmpty() || equals("[]", true)

    fun getLabelName(context: Context): String = display_name ?: label ?: ""

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun getListener() = listener

    fun setNeedsUpdate(needsUpdate: Boolean) {
        this.needsUpdate = needsUpdate
    }

    /** The view that shows one custom field. */
    interface Listener {
        fun render(instance: CustomField): View
        fun getItemView(): View
        fun getStatus(): Constants.ActionEvent
        fun reflect(customField: CustomField)
        fun getView(): Any
    }
}

/** A day of the calendar grid; month is 0-based, and -1 for the days around the month. */
class DateItem(val day: Int, val month: Int, val year: Int) {
    companion object {
        fun create(day: Int) = DateItem(day, -1, -1)
    }
}

/** A cell of the calendar: its day, whether it lies outside the month, and its task count. */
class DateInfo {
    var dateItem: DateItem? = null
    var dateTasks: DateTasks? = null
    private var isExtra = false

    fun setIsExtra(isExtra: Boolean) {
        this.isExtra = isExtra
    }

    fun isExtra() = isExtra
}

/** The number of tasks on a day ("yyyy-MM-dd"). */
class DateTasks(val date: String, val count: Int)

/** A line of an earning report. */
class FormulaField(val display_name: String?, val sum: String?)

/** An image of a custom field: its file or URL, and where its upload stands. */
class ImageListItem(val imageUrl: String) {
    var serverUrl: String? = null
    var event: Constants.ActionEvent = Constants.ActionEvent.NONE
    var caption: String? = null
    var position: Int = 0
}

/** An answer that carries lists: teams, the sign-up template. */
class UniversalPojo {
    var teams: ArrayList<String>? = null
    var signup_template: ArrayList<CustomField>? = null
}

/** The balance of one wallet type: 1 wallet, 2 credit, 4 hourly earning, 5 meal. */
class Wallet(val walletType: Int, val walletName: String?, val walletBalance: Double)

/** A wallet transaction; transactionType 1 is a debit, 2 a credit. */
class Transaction(
    val referenceId: String?,
    val description: String?,
    val amount: Double,
    val transactionType: Int,
    val walletType: Int,
    val creationDatetime: String?
)

/** A day's wallet: its transactions and the balances. */
class WalletData {
    @SerializedName("transactionHistory")
    private var transactionHistory: ArrayList<Transaction>? = null
    var walletBalance: ArrayList<Wallet>? = null

    fun getTransactionHistory() = transactionHistory
}
