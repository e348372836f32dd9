/*
 * Drives AgentWalletActivity and PayTmDetailsActivity under Robolectric against a local HTTP
 * backend. backend(...) seeds that backend with one account, "ana" of fleet 7, and signIn(...)
 * puts the matching session in place. Each wallet test builds the screen and treats the shimmer
 * placeholder turning GONE as the end of a load. It then clicks views, advancing the main looper a
 * second after each click, and reads texts, visibilities and row counts. The data puts three
 * transactions and two tasks on today and one transaction on another day of this month, so every
 * count and balance is known in advance. The payout tests open the details screen in one transfer
 * mode and check its panels, its validation messages and the saved result, both in the returned
 * intent and on the server.
 */
package com.obvalin.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvalin.R
import com.obvalin.backend
import com.obvalin.forgetEarlierClicks
import com.obvalin.model.FleetInfo
import com.obvalin.model.PayoutDetails
import com.obvalin.plugin.MyGridView
import com.obvalin.signIn
import com.obvalin.snackbarText
import com.obvalin.type
import com.obvalin.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {
    /**
     * Read once per test instance, so the seeded dates and the expected calendar cells all refer
     * to the same day.
     */
    private val today = Calendar.getInstance()
    /**
     * Formats as yyyy-MM-dd with ASCII digits whatever the default locale: the same ten characters
     * the server compares as a transaction's or task's day.
     */
    private fun day(calendar: Calendar) = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.time)
    /** A day of this month other than today. */
    private val otherDay = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, if (today.get(Calendar.DAY_OF_MONTH) == 1) 2 else 1) }

    /**
     * Builds one transaction as JSON text. The amount is interpolated as a Double, so 150.0 stays
     * a JSON number, and every timestamp is 09:30 on the given day.
     */
    private fun transaction(ref: String, amount: Double, type: Int, wallet: Int, date: String) =
        """{"referenceId": "$ref", "description": "Task earning", "amount": $amount, "transactionType": $type, "walletType": $wallet, "creationDatetime": "$date 09:30:00"}"""

    /**
     * By default, R-1 credits 150 and R-3 debits 30 in wallet 1 on today, R-2 credits 40 in wallet
     * 2 on today, and R-0 credits 10 in wallet 1 on the other day. Passing an empty string keeps
     * both tasks, which are on today, but removes every transaction.
     */
    private fun records(transactions: String = listOf(
        transaction("R-1", 150.0, 2, 1, day(today)), transaction("R-2", 40.0, 2, 2, day(today)),
        transaction("R-3", 30.0, 1, 1, day(today)), transaction("R-0", 10.0, 2, 1, day(otherDay))).joinToString()) =
        """{"accounts": [{"login_id": "ana", "name": "Ana", "fleet_id": "7", "access_token": "tok", "transactions": [$transactions],
        "tasks": [{"job_id": 1, "job_type": 0, "job_pickup_datetime": "${day(today)} 10:00"},
                  {"job_id": 2, "job_type": 1, "job_delivery_datetime": "${day(today)} 12:00"}]}]}"""

    @Before
    fun freshClicks() = forgetEarlierClicks()

    /**
     * Signs in with fleet 7 and token tok, which match the seeded account, so the server's session
     * and own-fleet checks pass. The fleet lambda runs after these defaults, so a test can add
     * fields such as the wallet threshold.
     */
    private fun wallet(records: String = records(), fleet: FleetInfo.() -> Unit = {}): AgentWalletActivity {
        backend(records)
        signIn(FleetInfo().apply { fleet_id = "7"; access_token = "tok"; name = "Ana"; fleet() })
        val activity = Robolectric.buildActivity(AgentWalletActivity::class.java).setup().get()
        waitForLoad(activity)
        return activity
    }

    /**
     * Called after every action that reloads, because loading finishes asynchronously.
     */
    private fun waitForLoad(activity: AgentWalletActivity) =
        waitUntil { activity.findViewById<View>(R.id.shimmer_view_container).visibility == View.GONE }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // The main looper is paused, so advancing it a second runs what the click posted,
        // including work delayed up to that time, before the test reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun rows(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rvTransactionList).let {
        // A hidden list counts as zero rows, so the empty state can be checked with the same
        // helper; a visible list must already have its adapter.
        if (it.visibility == View.VISIBLE) it.adapter!!.itemCount else 0
    }

    /** The user's pull: the layout starts refreshing and tells its listener. */
    private fun swipeToRefresh(layout: SwipeRefreshLayout) {
        // setRefreshing(true) only shows the spinner and does not call the listener, so the
        // listener is read from the private field and called as a real pull would call it.
        // getDeclaredField throws if the library has no field of that name.
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun showsTheDaysTransactionsAndTheBalanceOfEachWallet() {
        val activity = wallet()
        // Three rows, because R-0 is the only transaction not on today.
        assertEquals(3, rows(activity))
        // 130 is R-1's 150 less R-3's 30 plus R-0's 10; the credit wallet holds only R-2's 40.
        assertEquals("130.00", text(activity, R.id.tvWalletBalanceValue))
        assertEquals("40.00", text(activity, R.id.tvCreditBalanceValue))
        assertEquals("Wallet", text(activity, R.id.tvWalletBalanceLabel))
        // The default fleet sets no threshold, so no message shows.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.text_view_threshold_message).visibility)
    }

    @Test
    fun emptyDayAndUnmatchedFilterShowTheirOwnEmptyStates() {
        val activity = wallet(records(""))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llNoDataFound).visibility)
        assertEquals("All clear", text(activity, R.id.tvAllClear))
        click(activity, R.id.llFilterIcon)
        activity.type(R.id.etSearch, "nothing")
        click(activity, R.id.btnApplyFilter)
        waitForLoad(activity)
        // The same two views first carried the no-data wording; with a keyword applied, they
        // switch to the no-match wording.
        assertEquals("No result found", text(activity, R.id.tvAllClear))
        assertEquals("No transaction matches the filter applied.", text(activity, R.id.tvNoTaskMessage))
    }

    @Test
    fun filtersAreSingleChoiceAndApplyReloadsWithTheAppliedValuesOnly() {
        val activity = wallet()
        click(activity, R.id.llFilterIcon)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_agent_wallet_filter).visibility)
        click(activity, R.id.rl_filter_wallet_credit)
        click(activity, R.id.rl_filter_wallet_wallet)
        // Credit was tapped before Wallet, so only Wallet stays ticked: the wallet-type choice is
        // single.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.img_tick_wallet_credit).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.img_tick_wallet_wallet).visibility)
        click(activity, R.id.rl_filter_transaction_debit)
        click(activity, R.id.btnApplyFilter)
        waitForLoad(activity)
        // With Wallet and Debit applied, only R-3 (wallet 1, transaction type 1) of today's three
        // transactions matches.
        assertEquals(1, rows(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_agent_wallet_filter).visibility)

        // ticks changed without Apply are gone when the panel opens again
        click(activity, R.id.llFilterIcon)
        // Credit wallet and Credit transaction are tapped, but the panel is then closed without
        // Apply.
        click(activity, R.id.rl_filter_wallet_credit)
        click(activity, R.id.rl_filter_transaction_credit)
        click(activity, R.id.llCloseFilters)
        click(activity, R.id.llFilterIcon)
        // In order: wallet credit, wallet wallet, transaction credit and transaction debit. Only
        // the applied Wallet and Debit ticks are shown again.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), listOf(R.id.img_tick_wallet_credit,
            R.id.img_tick_wallet_wallet, R.id.img_tick_transaction_credit, R.id.img_tick_transaction_debit)
            .map { activity.findViewById<View>(it).visibility })
        click(activity, R.id.rl_clear_transaction_type)
        activity.type(R.id.etSearch, "R-1")
        click(activity, R.id.btnApplyFilter)
        waitForLoad(activity)
        // Clearing the transaction type keeps the Wallet filter, and the keyword R-1 matches only
        // R-1, which is in wallet 1, so there is one row.
        assertEquals(1, rows(activity))
        // a keyword typed without Apply changes nothing, even on a reload
        click(activity, R.id.llFilterIcon)
        activity.type(R.id.etSearch, "R-3")
        click(activity, R.id.llCloseFilters)
        swipeToRefresh(activity.findViewById(R.id.srlRefreshTransaction))
        waitUntil { !activity.findViewById<SwipeRefreshLayout>(R.id.srlRefreshTransaction).isRefreshing }
        assertEquals(1, rows(activity))
        val list = activity.findViewById<RecyclerView>(R.id.rvTransactionList)
        // A RecyclerView creates view holders only during layout, so the list is measured and laid
        // out by hand before the holder at position 0 is requested.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        // The row shown is R-1, not the R-3 that was typed before the refresh.
        assertEquals("R-1", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvReferenceId).text.toString())
    }

    @Test
    fun calendarShowsTheMonthWithTaskCountsAndLoadsThePickedDay() {
        val activity = wallet()
        val shownDay = text(activity, R.id.tvDate)
        click(activity, R.id.llDate)
        click(activity, R.id.btnViewTasks)
        waitForLoad(activity)
        // Opening the calendar and pressing View tasks without picking a cell keeps the shown day.
        assertEquals(shownDay, text(activity, R.id.tvDate))
        click(activity, R.id.llDate)
        waitUntil { activity.pbLoadingCalendar.visibility == View.GONE }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_calendar_view).visibility)
        val grid = activity.findViewById<MyGridView>(R.id.gvCalendar)
        // Six weeks of seven cells; the cells outside the month are marked extra.
        assertEquals(42, grid.adapter.count)
        // The first non-extra cell is the 1st, so day d sits at firstOfMonth + d − 1. For example,
        // if the month starts in cell 3, the 15th is cell 17.
        val firstOfMonth = (0 until 42).first { !activity.dateInfoList[it].isExtra() }
        assertEquals(1, activity.dateInfoList[firstOfMonth].dateItem!!.day)
        val todayCell = grid.adapter.getView(firstOfMonth + today.get(Calendar.DAY_OF_MONTH) - 1, null, grid)
        // Job 1 counts by its pickup time and job 2 by its delivery time, and both are today, so
        // the cell shows 2.
        assertEquals("2", todayCell.findViewById<TextView>(R.id.tvTaskCount).text.toString())
        val monthYear = text(activity, R.id.tvMonthYear)
        click(activity, R.id.btnNext)
        click(activity, R.id.btnPrevious)
        // One month forward and one back must bring back the same month label.
        assertEquals(monthYear, text(activity, R.id.tvMonthYear))

        // The other day is the 1st, or the 2nd when today is the 1st, so its cell is always in the
        // shown month.
        grid.adapter.getView(firstOfMonth + otherDay.get(Calendar.DAY_OF_MONTH) - 1, null, grid).performClick()
        click(activity, R.id.btnViewTasks)
        waitForLoad(activity)
        assertEquals(1, rows(activity))
        // Only R-0 is on the other day. The balance covers transactions up to the loaded day, so a
        // day before today gives R-0's 10 alone, and a day after today also takes in today's
        // transactions, giving 130.
        assertEquals(if (otherDay.before(today)) "10.00" else "130.00", text(activity, R.id.tvWalletBalanceValue))
        activity.onBackPressed()
        // Leaving the screen hands back the picked day in the same yyyy-MM-dd form.
        assertEquals(day(otherDay), shadowOf(activity).resultIntent.getStringExtra("selected_date"))
    }

    @Test
    fun thresholdMessageInPlainAndDifferenceMode() {
        // In plain mode, the test expects the message when the wallet balance of 130 is checked
        // against a threshold of 100.
        assertEquals(View.VISIBLE, wallet { walletThresholdValue = 100.0 }
            .findViewById<View>(R.id.text_view_threshold_message).visibility)
        // 130 wallet less 40 credit is 90, under the threshold
        assertEquals(View.GONE, wallet { walletThresholdValue = 100.0; walletDifferenceThresholdEnabled = true }
            .findViewById<View>(R.id.text_view_threshold_message).visibility)
        // At a threshold of 90, the difference of 90 equals it and the message shows, so equality
        // counts as reaching the threshold.
        assertEquals(View.VISIBLE, wallet { walletThresholdValue = 90.0; walletDifferenceThresholdEnabled = true }
            .findViewById<View>(R.id.text_view_threshold_message).visibility)
    }

    /**
     * Set only by payout; reading it in a test that never called payout throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var standIn: standin.BackendStandIn

    /**
     * Mode 1 goes with the UPI fields, 2 with the bank fields and 3 with the Paytm fields, as the
     * tests' views show. saved, when given, prefills the screen.
     */
    private fun payout(mode: Int, saved: PayoutDetails? = null): PayTmDetailsActivity {
        standIn = backend(records())
        signIn(FleetInfo().apply { fleet_id = "7"; access_token = "tok" })
        val intent = Intent(RuntimeEnvironment.getApplication(), PayTmDetailsActivity::class.java)
            .putExtra("payout_mode", mode).putExtra("payment_details_data", saved)
        return Robolectric.buildActivity(PayTmDetailsActivity::class.java, intent).setup().get()
    }

    @Test
    fun savedDetailsFillTheirPanel() {
        // Saved bank details, mode 2, should open the bank panel filled in and hide the UPI panel.
        val activity = payout(2, PayoutDetails().apply { transferMode = 2; beneficiaryAccount = "12345"; beneficiaryIFSC = "SBIN0001" })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vBankDetails).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vUpiDetails).visibility)
        assertEquals("12345", text(activity, R.id.metBankDetailsAccountNumber))
    }

    @Test
    fun validationMessages() {
        val upi = payout(1)
        click(upi, R.id.btnSavePaymentDetails)
        // Mode 1 with both fields empty gives the general required-fields message.
        assertEquals("Please enter the required fields", snackbarText(upi))
        // the message times out first: a snackbar queued behind another is held only weakly
        // until it shows, so a collection in between would drop it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val paytm = payout(3)
        paytm.type(R.id.metPaytmEmail, "not-an-email")
        click(paytm, R.id.btnSavePaymentDetails)
        assertEquals("Invalid email", snackbarText(paytm))
        // A rejected save leaves the screen open.
        assertFalse(paytm.isFinishing)
    }

    @Test
    fun saveStoresTheDetailsAndReturnsThem() {
        val activity = payout(1)
        // Mode 1 needs a phone number and a VPA, the two fields the server requires for that mode.
        activity.type(R.id.metUpiPhoneNumber, "9876543210")
        activity.type(R.id.metUpiVpa, "ana@upi")
        click(activity, R.id.btnSavePaymentDetails)
        // The save goes over HTTP, so the test waits for the screen to finish before reading its
        // result intent.
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertTrue(result.getBooleanExtra("is_data_updated", false))
        assertEquals("ana@upi", result.getParcelableExtra<PayoutDetails>("payout_mode")!!.beneficiaryVPA)
        // The VPA is read back from the server's account record as well, so the save reached the
        // backend and not only the returned intent.
        assertEquals("ana@upi", standIn.account("ana")!!.getAsJsonObject("payout_details").get("beneficiaryVPA").asString)
    }
}
