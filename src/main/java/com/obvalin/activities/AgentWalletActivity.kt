/*
 * Shows an agent's wallet balances and the transactions of one day, with a drop-down month
 * calendar for picking the day and a slide-in panel for filtering by wallet type, transaction type
 * and reference id. onCreate reads two addon flags from the intent, binds the views, renders the
 * calendar, fills default balances and requests today's transactions. While the filter panel is
 * open, the choices live only in which tick images are visible; Apply copies them into walletType,
 * transactionType and searchKeyword and reloads. isApiHitInProgress allows one wallet request at a
 * time: setTransactionData fills the list and balances, and onWalletApiHitFinished clears the
 * loading state and the in-flight flag.
 */
package com.obvalin.activities

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.shimmer.ShimmerFrameLayout
import com.obvalin.R
import com.obvalin.adapter.CalendarAdapter
import com.obvalin.adapter.TransactionAdapter
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo
import com.obvalin.model.DateItem
import com.obvalin.model.DateTasks
import com.obvalin.model.FleetInfo
import com.obvalin.model.Transaction
import com.obvalin.model.Wallet
import com.obvalin.model.WalletData
import com.obvalin.plugin.MyGridView
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.DateUtils
import com.obvalin.utility.NetworkUtils
import com.obvalin.utility.Transition
import com.obvalin.utility.Utils

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class AgentWalletActivity : BaseActivity(), View.OnClickListener, CalenderListener {
    /**
     * Read from the launching intent in onCreate before initID runs, because initID uses both
     * flags to decide which earning panels and whether the hourly filter row are shown. Both stay
     * false when the intent has no extras.
     */
    private var isAgentHourlyEarningAddonEnabled: Boolean = false
    private var isAgentMealEarningAddonEnabled: Boolean = false
    internal val TAG = AgentWalletActivity::class.java.name
    private lateinit var llFilterIcon: LinearLayout
    private lateinit var tvDate: TextView
    private lateinit var srlRefreshTransaction: SwipeRefreshLayout
    private lateinit var rvTransactionList: RecyclerView
    /**
     * The day whose transactions are shown. It holds the text before the first space of today's
     * date, or selectedDate once a calendar pick is confirmed. loadTransaction sends it as both
     * starting_date and ending_date, so each load covers exactly one day, and isDateSelected uses
     * it to find the highlighted cell.
     */
    private var currentDate: String? = null
    private lateinit var ivCalendarOverlay: ImageView
    private lateinit var layoutCalender: View
    private lateinit var dateUtils: DateUtils
    private lateinit var tvTodayDate: TextView
    private lateinit var tvMonthYear: TextView
    internal lateinit var pbLoadingCalendar: ProgressBar
    private lateinit var gvCalendar: MyGridView
    /**
     * Rebuilt from scratch on every renderMonthOnCalendar call and handed to a new CalendarAdapter
     * each time.
     */
    internal lateinit var dateInfoList: ArrayList<DateInfo>
    internal lateinit var calendarAdapter: CalendarAdapter

    internal lateinit var llFilter: RelativeLayout
    private lateinit var btnApplyFilter: Button
    private lateinit var llCloseFilters: LinearLayout
    /**
     * The applied keyword, which is distinct from the live text in etSearch. Both null and "" mean
     * no keyword, because every check uses isNullOrEmpty. showFiltersLayout copies it back into
     * etSearch, so text typed but not applied is dropped.
     */
    private var searchKeyword: String? = ""
    internal lateinit var etSearch: EditText
    private lateinit var rlClearKeyword: RelativeLayout
    private lateinit var rlWalletTypeArrow: RelativeLayout
    private lateinit var rlClearWalletType: RelativeLayout
    private lateinit var vWallet: View
    private lateinit var imgTickWalletCredit: ImageView
    private lateinit var imgTickWalletWallet: ImageView
    private lateinit var img_tick_hourly: ImageView
    private lateinit var rlTransactionTypeArrow: RelativeLayout
    private lateinit var rlClearTransactionType: RelativeLayout
    private lateinit var vTransaction: View
    private lateinit var imgTickTransactionDebit: ImageView
    private lateinit var imgTickTransactionCredit: ImageView
    private lateinit var tvFilterWalletCredit: TextView
    private lateinit var tvFilterWalletWallet: TextView
    private lateinit var tv_filter_hourly: TextView
    private lateinit var tvFilterTransactionCredit: TextView
    private lateinit var tvFilterTransactionDebit: TextView
    private lateinit var rlFilterWalletCredit: RelativeLayout
    private lateinit var rlFilterWalletWallet: RelativeLayout
    private lateinit var rl_filter_hourly: RelativeLayout

    private lateinit var rlFilterTransactionCredit: RelativeLayout
    private lateinit var rlFilterTransactionDebit: RelativeLayout
    private lateinit var btnCancelCalender: Button
    private lateinit var btnViewTransaction: Button
    private lateinit var tvCreditBalanceValue: TextView
    private lateinit var hourlyEarningLL: LinearLayout
    private lateinit var HourlyAndMealLL: LinearLayout
    private lateinit var mealEarningLL: LinearLayout
    private lateinit var viewMealDivider: View
    private lateinit var hourlyEarningValue: TextView
    private lateinit var tvWalletBalanceValue: TextView
    private lateinit var tvTransactionLabel: TextView
    private lateinit var tvCreditBalanceLabel: TextView
    private lateinit var hourlyEarningLabel: TextView
    private lateinit var tvWalletBalanceLabel: TextView
    /**
     * Assigned in setData. loadTransaction dereferences it with !!, so setData must run before the
     * first load. When it is null, setStrings uses the generic header and checkThresholds returns
     * at once.
     */
    private var fleetInfo: FleetInfo? = null
    private var transactionAdapter: TransactionAdapter? = null
    private var transactionList: ArrayList<Transaction>? = null
    internal lateinit var llNoDataFound: LinearLayout
    private var walletList: ArrayList<Wallet>? = null
    /**
     * Set just before a wallet request is enqueued and cleared only in onWalletApiHitFinished.
     * While it is true, loadTransaction returns before building a request.
     */
    private var isApiHitInProgress: Boolean = false
    /**
     * Assigned only in setTransactionData. Because it is lateinit, reading it before the first
     * response throws UninitializedPropertyAccessException.
     */
    private lateinit var walletData: WalletData
    private lateinit var shimmerFrameLayout: ShimmerFrameLayout
    /**
     * The day last tapped in the calendar, stored as "yyyy-MM-dd" by onDateSelected. It stays null
     * until the first tap. Closing the calendar or pressing Today does not clear it, and
     * onBackPressed returns it to the caller as "selected_date".
     */
    private var selectedDate: String? = null
    /**
     * Zero-based month, as in java.util.Calendar (0 to 11), paired with year. Both start at 0, so
     * the first renderCurrentMonth call can never match the current month and always renders.
     */
    internal var month: Int = 0
    internal var year: Int = 0

    /**
     * Applied wallet filter code: 0 none, 1 wallet, 2 credit, 4 hourly earning. These match the
     * walletType values handled in setWalletAdapter, where 5 is the meal wallet, which has no
     * filter row. It is sent only when nonzero.
     */
    private var walletType = 0
    /**
     * Applied transaction filter code: 0 none, 1 debit, 2 credit. It is sent as transaction_type
     * only when nonzero.
     */
    private var transactionType = 0

    private lateinit var imgFilterIcon: ImageView
    private lateinit var tvNoTaskMessage: TextView
    private lateinit var imgSunFace: ImageView
    private lateinit var llTransactionData: LinearLayout
    private lateinit var tvAllClear: TextView

    /**
     * The order of these steps matters. initID must bind views before setListener attaches to
     * them. initCalendar sets dateUtils and tvTodayDate, which setStrings later uses. setData sets
     * fleetInfo, which loadTransaction dereferences with !! and setStrings reads for the header.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activtiy_agent_wallet)
        if (intent.extras != null) {
            isAgentHourlyEarningAddonEnabled =
                intent.extras!!.getBoolean("isAgentHourlyEarningAddonEnabled", false)
            isAgentMealEarningAddonEnabled =
                intent.extras!!.getBoolean("isAgentMealEarningAddonEnabled", false)
        }
        initID()
        setListener()
        initCalendar()
        setData()
        loadTransaction(false)
        setStrings()
    }

    /**
     * The header joins the fleet's own name for itself with the wallet word when fleetInfo is
     * known, and otherwise shows the generic agent wallet title. tvTodayDate gets today's day of
     * month, formatted as "dd" in the app locale.
     */
    private fun setStrings() {
        findViewById<TextView>(R.id.tvWalletHeader).text = if (fleetInfo != null) {
            fleetInfo!!.getCallFleetAs(this) + " " + Restring.getString(
                this,
                R.string.wallet
            )
        } else {
            Restring.getString(this, R.string.agent_wallet)
        }
        findViewById<TextView>(R.id.tv_wallet_type).text =
            Restring.getString(this, R.string.wallet_type)
        findViewById<TextView>(R.id.tv_transaction_type).text =
            Restring.getString(this, R.string.transaction_type)
        findViewById<TextView>(R.id.tv_clear_transaction_type).text =
            Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_clear_wallet_type).text =
            Restring.getString(this, R.string.clear_text)
        findViewById<TextView>(R.id.tv_filter_wallet_credit).text =
            Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_wallet_wallet).text =
            Restring.getString(this, R.string.wallet)
        findViewById<TextView>(R.id.tv_filter_hourly).text =
            Restring.getString(this, R.string.hourly_earning)
        findViewById<TextView>(R.id.tv_filter_transaction_credit).text =
            Restring.getString(this, R.string.credit)
        findViewById<TextView>(R.id.tv_filter_transaction_debit).text =
            Restring.getString(this, R.string.debit)
        tvTransactionLabel.text = Restring.getString(this, R.string.transactions)
        btnApplyFilter.text = Restring.getString(this, R.string.apply)
        etSearch.hint = Restring.getString(this, R.string.filter_search)
        tvTodayDate.text = DateUtils.getInstance().getTodaysDate("dd", Dependencies.getLocale(this))
    }


    /**
     * Every view passed here routes its taps to onClick. The calendar's previous, next and
     * month-title views are wired separately in initCalendar.
     */
    private fun setListener() {
        Utils.setOnClickListener(
            this,
            findViewById(R.id.llBack),
            findViewById(R.id.llDate),
            llFilterIcon,
            ivCalendarOverlay,
            findViewById(R.id.llCloseCalender),
            btnApplyFilter,
            llCloseFilters,
            findViewById(R.id.llWalletBar),
            findViewById(R.id.llTransactionBar),
            rlFilterWalletCredit,
            rlFilterWalletWallet,
            rl_filter_hourly,
            rlFilterTransactionCredit,
            rlFilterTransactionDebit,
            rlClearTransactionType,
            rlClearWalletType,
            btnCancelCalender,
            btnViewTransaction,
            findViewById(R.id.ll_agent_wallet_filter),
            rlClearKeyword,
            findViewById(R.id.llToday)
        )
        // Passing true leaves the list and empty state as they are and skips the shimmer, so only
        // the SwipeRefreshLayout spinner shows. onWalletApiHitFinished stops that spinner.
        srlRefreshTransaction.setOnRefreshListener {
            loadTransaction(true)
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Non-empty text shows the clear-keyword button and the Apply button. Empty text hides
            // the clear button but still shows Apply, so erasing the keyword also counts as a
            // change waiting to be applied.
            override fun afterTextChanged(s: Editable) {
                rlClearKeyword.visibility =
                    if (s.isNotEmpty()) View.VISIBLE else View.GONE
                if (s.isNotEmpty()) {
                    btnApplyFilter.visibility = View.VISIBLE
                } else {
                    setApplyButtonVisibility()
                }
            }
        })
    }

    private fun setData() {
        // Keeps the text before the first space of today's timestamp, which is the date without
        // the time.
        currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0]
        setDateText(currentDate)
        fleetInfo = Dependencies.getFleetInfo(this)
        // Hidden here; no shown code makes this section visible again.
        findViewById<View>(R.id.llTaskDetails).visibility = View.GONE
        btnCancelCalender.text = Restring.getString(this, R.string.cancel)
        btnCancelCalender.background =
            ContextCompat.getDrawable(this, R.drawable.rounded_btn_background_white)
        btnCancelCalender.setTextColor(ContextCompat.getColor(this, R.color.app_text_color))
        btnViewTransaction.text = Restring.getString(this, R.string.view_transactions)
        rvTransactionList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Every filter is still at its default here, so this sets the icon and empty-state texts
        // for the unfiltered state.
        toggleFilter()
        // Passing null writes "0.0" balances and the default uppercase labels, which stay until a
        // response arrives.
        setWalletAdapter(null)
    }

    /**
     * Binds each view the screen uses and then configures the loading shimmer.
     */
    private fun initID() {
        llFilterIcon = findViewById(R.id.llFilterIcon)
        tvDate = findViewById(R.id.tvDate)
        srlRefreshTransaction = findViewById(R.id.srlRefreshTransaction)
        rvTransactionList = findViewById(R.id.rvTransactionList)
        ivCalendarOverlay = findViewById(R.id.ivCalendarOverlay)
        layoutCalender = findViewById(R.id.layout_calendar_view)

        tvMonthYear = findViewById(R.id.tvMonthYear)
        llFilter = findViewById(R.id.ll_agent_wallet_filter)
        btnApplyFilter = findViewById(R.id.btnApplyFilter)
        llCloseFilters = findViewById(R.id.llCloseFilters)
        etSearch = findViewById(R.id.etSearch)
        rlClearKeyword = findViewById(R.id.rlClearKeyword)
        rlWalletTypeArrow = findViewById(R.id.rl_wallet_type_arrow)
        rlClearWalletType = findViewById(R.id.rl_clear_wallet_type)
        vWallet = findViewById(R.id.vWallet)
        imgTickWalletCredit = findViewById(R.id.img_tick_wallet_credit)
        imgTickWalletWallet = findViewById(R.id.img_tick_wallet_wallet)
        img_tick_hourly = findViewById(R.id.img_tick_hourly)
        imgTickTransactionDebit = findViewById(R.id.img_tick_transaction_debit)
        imgTickTransactionCredit = findViewById(R.id.img_tick_transaction_credit)
        rlTransactionTypeArrow = findViewById(R.id.rl_transaction_type_arrow)
        rlClearTransactionType = findViewById(R.id.rl_clear_transaction_type)
        vTransaction = findViewById(R.id.vTransaction)
        tvFilterWalletCredit = findViewById(R.id.tv_filter_wallet_credit)
        tvFilterWalletWallet = findViewById(R.id.tv_filter_wallet_wallet)
        tv_filter_hourly = findViewById(R.id.tv_filter_hourly)
        tvFilterTransactionCredit = findViewById(R.id.tv_filter_transaction_credit)
        tvFilterTransactionDebit = findViewById(R.id.tv_filter_transaction_debit)
        rlFilterWalletCredit = findViewById(R.id.rl_filter_wallet_credit)
        rlFilterWalletWallet = findViewById(R.id.rl_filter_wallet_wallet)
        rl_filter_hourly = findViewById(R.id.rl_filter_hourly)

        rlFilterTransactionCredit = findViewById(R.id.rl_filter_transaction_credit)
        rlFilterTransactionDebit = findViewById(R.id.rl_filter_transaction_debit)
        btnCancelCalender = findViewById(R.id.btnTravelSummary)
        btnViewTransaction = findViewById(R.id.btnViewTasks)
        tvCreditBalanceValue = findViewById(R.id.tvCreditBalanceValue)
        hourlyEarningLL = findViewById(R.id.hourlyEarningLL)
        HourlyAndMealLL = findViewById(R.id.HourlyAndMealLL)
        mealEarningLL = findViewById(R.id.mealEarningLL)
        viewMealDivider = findViewById(R.id.viewMealDivider)
        hourlyEarningValue = findViewById(R.id.hourlyEarningValue)
        tvWalletBalanceValue = findViewById(R.id.tvWalletBalanceValue)
        tvTransactionLabel = findViewById(R.id.tvTransactionLabel)
        tvCreditBalanceLabel = findViewById(R.id.tvCreditBalanceLabel)
        hourlyEarningLabel = findViewById(R.id.hourlyEarningLabel)
        tvWalletBalanceLabel = findViewById(R.id.tvWalletBalanceLabel)
        llNoDataFound = findViewById(R.id.llNoDataFound)
        shimmerFrameLayout = findViewById(R.id.shimmer_view_container)

        imgFilterIcon = findViewById(R.id.imgFilterIcon)
        tvNoTaskMessage = findViewById(R.id.tvNoTaskMessage)
        imgSunFace = findViewById(R.id.imgSunFace)
        llTransactionData = findViewById(R.id.llTransactionData)
        tvAllClear = findViewById(R.id.tvAllClear)

        // Auto-start is off, so the shimmer runs only after loadTransaction starts it explicitly.
        // It then repeats every 1000 ms with no pause until onWalletApiHitFinished stops it.
        shimmerFrameLayout.setAutoStart(false)
        shimmerFrameLayout.setDuration(1000)
        shimmerFrameLayout.setRepeatCount(ValueAnimator.INFINITE)
        shimmerFrameLayout.setRepeatDelay(0)
        shimmerFrameLayout.setRepeatMode(ValueAnimator.RESTART)
        shimmerFrameLayout.setBaseAlpha(0.1f)

        // Either flag shows the hourly-and-meal row, the hourly filter row and the divider under
        // it. When exactly one flag is set, the other half and the middle divider are hidden. When
        // both are set, both halves stay visible.
        if (isAgentHourlyEarningAddonEnabled || isAgentMealEarningAddonEnabled) {
            HourlyAndMealLL.visibility = View.VISIBLE
            rl_filter_hourly.visibility = View.VISIBLE
            findViewById<View>(R.id.horizontalViewBottomMeal).visibility = View.VISIBLE
            if (isAgentMealEarningAddonEnabled && !isAgentHourlyEarningAddonEnabled) {
                showAgentMealView()
            }
            if (!isAgentMealEarningAddonEnabled && isAgentHourlyEarningAddonEnabled) {
                showHourlyEarningView()
            }
        } else {
            findViewById<View>(R.id.horizontalViewBottomMeal).visibility = View.GONE
        }
    }

    /**
     * Hides the hourly half and the divider and sets weightSum 2 on the meal container, so its
     * children are weighed against that total.
     */
    private fun showAgentMealView() {
        hourlyEarningLL.visibility = View.GONE
        viewMealDivider.visibility = View.GONE
        mealEarningLL.setWeightSum(2.0f)
    }

    /**
     * Mirror of showAgentMealView: hides the meal half and the divider and sets weightSum 2 on the
     * hourly container.
     */
    private fun showHourlyEarningView() {
        mealEarningLL.visibility = View.GONE
        viewMealDivider.visibility = View.GONE
        hourlyEarningLL.setWeightSum(2.0f)
    }

    /**
     * Appends midnight so that parseDateAs receives a full timestamp. It then shows the day as the
     * month name plus a two-digit day in the app locale.
     */
    private fun setDateText(date: String?) {
        val formattedDate = DateUtils.getInstance().parseDateAs(
            "$date 00:00:00",
            "MMMM dd",
            Dependencies.getLocale(this),
            this
        )
        tvDate.text = formattedDate
    }

    override fun onClick(v: View) {

        when (v.id) {
            R.id.llBack -> onBackPressed()

            // Opening the calendar triggers a month task-count request through renderAndFetch, so
            // offline devices get a snackbar instead.
            R.id.llDate ->
                if (NetworkUtils.isDeviceOnline(this)) {
                    manageCalenderVisibility(false)
                } else {
                    Utils.snackBar(
                        this,
                        Restring.getString(this, R.string.not_connected_to_internet_text),
                        0
                    )
                }

            // Returns early when Utils.isClickable() is false. Otherwise the panel opens, and the
            // ticks are redrawn from the applied codes, which drops any taps that were not
            // applied. Apply is hidden last, because showFiltersLayout resets etSearch and the
            // text watcher may have just shown it.
            R.id.llFilterIcon -> {
                if (!Utils.isClickable())
                    return
                showFiltersLayout(true)
                setWalletUI(walletType)
                setTransactionUI(transactionType)
                btnApplyFilter.visibility = View.GONE
            }

            // Closes the calendar without changing currentDate. If a different day had been
            // tapped, the grid is redrawn; isDateSelected still matches only currentDate, so the
            // highlight returns to the shown day. selectedDate keeps the tapped value.
            R.id.ivCalendarOverlay, R.id.btnTravelSummary, R.id.llCloseCalender -> {
                if (selectedDate != null && currentDate != selectedDate) {
                    calendarAdapter.notifyDataSetChanged()
                }
                manageCalenderVisibility(true)
            }

            // Confirms the pick. currentDate takes selectedDate if a day was tapped and is
            // otherwise unchanged, then the transactions for that day are reloaded.
            R.id.btnViewTasks -> {
                currentDate = selectedDate ?: currentDate
                manageCalenderVisibility(true)
                loadTransaction(false)
            }

            // Jumps back to today whatever was tapped and redraws the grid so the highlight
            // follows. selectedDate is left as it was.
            R.id.llToday -> {
                currentDate = DateUtils.getInstance().getTodaysDate().split(" ")[0]
                manageCalenderVisibility(true)
                loadTransaction(false)
                calendarAdapter.notifyDataSetChanged()
            }

            // Closes the panel and then commits the ticks and keyword. onFilterApplied runs even
            // when onFilterClicked returns early on its click guard.
            R.id.btnApplyFilter -> {
                onFilterClicked()
                onFilterApplied()
            }

            // Tapping the close button or the panel itself hides the panel without committing. The
            // next time it opens, the ticks are redrawn from the applied codes.
            R.id.llCloseFilters, R.id.ll_agent_wallet_filter -> {
                onFilterClicked()
            }

            R.id.llWalletBar -> {
                onWalletBarClicked()
            }

            R.id.llTransactionBar -> {
                onTransactionBarClicked()
            }

            // The three wallet rows act as one optional choice. A tap clears the other two rows
            // and flips this row's tick, so tapping the selected row a second time leaves none
            // selected. The clear button and Apply are then updated.
            R.id.rl_filter_wallet_credit -> {
                imgTickWalletWallet.visibility = View.INVISIBLE
                img_tick_hourly.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(imgTickWalletCredit.visibility != View.VISIBLE, imgTickWalletCredit, tvFilterWalletCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            R.id.rl_filter_wallet_wallet -> {
                imgTickWalletCredit.visibility = View.INVISIBLE
                img_tick_hourly.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(imgTickWalletWallet.visibility != View.VISIBLE, imgTickWalletWallet, tvFilterWalletWallet)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            R.id.rl_filter_hourly -> {
                imgTickWalletWallet.visibility = View.INVISIBLE
                imgTickWalletCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(img_tick_hourly.visibility != View.VISIBLE, img_tick_hourly, tv_filter_hourly)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            // The two transaction rows follow the same rule: a tap clears the other row and flips
            // this one, so at most one tick is visible.
            R.id.rl_filter_transaction_credit -> {
                imgTickTransactionDebit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                setFilterUI(imgTickTransactionCredit.visibility != View.VISIBLE, imgTickTransactionCredit, tvFilterTransactionCredit)
                checkForClearStatusButton()
                setApplyButtonVisibility()

            }

            R.id.rl_filter_transaction_debit -> {
                imgTickTransactionCredit.visibility = View.INVISIBLE
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(imgTickTransactionDebit.visibility != View.VISIBLE, imgTickTransactionDebit, tvFilterTransactionDebit)
                checkForClearStatusButton()
                setApplyButtonVisibility()
            }

            // Returns the calendar to the current month. It does nothing when that month is
            // already shown.
            R.id.tvMonthYear -> renderCurrentMonth()

            R.id.btnPrevious -> renderPreviousMonth()

            R.id.btnNext -> renderNextMonth()

            // Empties only the field, which also fires the text watcher. searchKeyword keeps its
            // value until Apply.
            R.id.rlClearKeyword -> {
                etSearch.setText("")
                setApplyButtonVisibility()
            }
            // Resets only the wallet ticks. walletType itself changes only when Apply reads the
            // ticks.
            R.id.rl_clear_wallet_type -> {
                rlClearWalletType.visibility = View.GONE
                setWalletUI(0)
                setApplyButtonVisibility()
            }

            R.id.rl_clear_transaction_type -> {
                rlClearTransactionType.visibility = View.GONE
                setTransactionUI(0)
                setApplyButtonVisibility()
            }
        }
    }

    /**
     * Shows Apply without checking whether the panel actually differs from the applied filters.
     */
    private fun setApplyButtonVisibility() {
        btnApplyFilter.visibility = View.VISIBLE
    }

    /**
     * Each group's clear button is visible exactly when at least one tick in that group is
     * visible.
     */
    private fun checkForClearStatusButton() {
        // Kotlin's infix or on Boolean evaluates both operands. This is harmless here because
        // isChecked only reads visibility.
        val isAnyTransactionSelected = isChecked(imgTickTransactionCredit) or
                isChecked(imgTickTransactionDebit)

        val isAnyWalletSelected = isChecked(imgTickWalletCredit) or
                isChecked(imgTickWalletWallet) or
                isChecked(img_tick_hourly)

        rlClearWalletType.visibility = if (isAnyWalletSelected) View.VISIBLE else View.GONE
        rlClearTransactionType.visibility =
            if (isAnyTransactionSelected) View.VISIBLE else View.GONE
    }

    /**
     * Tick visibility is the panel's only record of a pending choice. Unselected ticks are
     * INVISIBLE rather than GONE, so the row layout does not shift.
     */
    private fun isChecked(imgTick: ImageView): Boolean = imgTick.visibility == View.VISIBLE

    /**
     * Wraps the month backwards: month 0 of year Y becomes month 11 of year Y-1; any other month
     * just decrements. The grid is then re-rendered and the counts fetched again.
     */
    private fun renderPreviousMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 0) {
            month = 11
            year--
        } else {
            month--
        }
        renderAndFetch()
    }

    /**
     * Wraps the month forwards: month 11 of year Y becomes month 0 of year Y+1.
     */
    private fun renderNextMonth() {
        AppManager.getInstance().logFirebaseEvent("task_calendar_view_change_month")
        if (month == 11) {
            month = 0
            year++
        } else {
            month++
        }
        renderAndFetch()
    }

    /**
     * Toggles the wallet section open or closed. The arrow is rotated 180 degrees when the section
     * is collapsed and 0 when it is expanded, and the keyboard is hidden.
     */
    private fun onWalletBarClicked() {
        val isVisible = vWallet.visibility == View.VISIBLE
        vWallet.visibility = if (isVisible) View.GONE else View.VISIBLE
        rlWalletTypeArrow.rotation = if (isVisible) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    private fun onTransactionBarClicked() {
        val isVisible = vTransaction.visibility == View.VISIBLE
        vTransaction.visibility = if (isVisible) View.GONE else View.VISIBLE
        rlTransactionTypeArrow.rotation = if (isVisible) 180f else 0f
        Utils.hideSoftKeyboard(this)
    }

    /**
     * Closes the panel and hides the keyboard from etSearch. Returns early when
     * Utils.isClickable() is false.
     */
    private fun onFilterClicked() {
        if (!Utils.isClickable())
            return
        showFiltersLayout(false)
        Utils.hideSoftKeyboard(this, etSearch)
    }

    /**
     * Draws the transaction ticks for a code: 0 shows none, 1 debit, 2 credit. The clear button
     * matches. Any other code leaves the panel as it was.
     */
    private fun setTransactionUI(transactionType: Int) {
        when (transactionType) {
            0 -> {
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                rlClearTransactionType.visibility = View.GONE

            }

            1 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(false, imgTickTransactionCredit, tvFilterTransactionCredit)
                setFilterUI(true, imgTickTransactionDebit, tvFilterTransactionDebit)
            }

            2 -> {
                rlClearTransactionType.visibility = View.VISIBLE
                setFilterUI(false, imgTickTransactionDebit, tvFilterTransactionDebit)
                setFilterUI(true, imgTickTransactionCredit, tvFilterTransactionCredit)
            }
        }
    }

    /**
     * Turns the visible ticks into codes. If more than one tick in a group were visible, the first
     * branch would win: debit over credit, and wallet over credit over hourly. The row handlers
     * keep at most one visible, though. The keyword is then read from etSearch and the list
     * reloaded.
     */
    private fun onFilterApplied() {
        transactionType = when {
            imgTickTransactionDebit.visibility == View.VISIBLE -> {
                1
            }

            imgTickTransactionCredit.visibility == View.VISIBLE -> {
                2
            }

            else -> {
                0
            }
        }

        walletType = when {
            imgTickWalletWallet.visibility == View.VISIBLE -> {
                1
            }

            imgTickWalletCredit.visibility == View.VISIBLE -> {
                2
            }

            img_tick_hourly.visibility == View.VISIBLE -> {
                4
            }

            else -> {
                0
            }
        }

        searchKeyword = Utils.get(etSearch)
        loadTransaction(false)
    }

    /**
     * Works from the applied fields, not from the panel's ticks, so choices that have not been
     * applied do not count.
     */
    private fun isFilterApplied(): Boolean {
        return (transactionType != 0) ||
                (walletType != 0) || (!searchKeyword.isNullOrEmpty())
    }


    /**
     * Draws the wallet ticks for a code: 1 wallet, 2 credit, 4 hourly, 0 none. The clear button is
     * shown for every nonzero code. Any other code leaves the panel unchanged.
     */
    private fun setWalletUI(walletType: Int) {
        when (walletType) {
            1 -> {
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(true, imgTickWalletWallet, tvFilterWalletWallet)
                rlClearWalletType.visibility = View.VISIBLE
            }

            2 -> {
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                setFilterUI(true, imgTickWalletCredit, tvFilterWalletCredit)
                rlClearWalletType.visibility = View.VISIBLE
            }

            4 -> {
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(true, img_tick_hourly, tv_filter_hourly)
                rlClearWalletType.visibility = View.VISIBLE
            }

            0 -> {
                setFilterUI(false, imgTickWalletCredit, tvFilterWalletCredit)
                setFilterUI(false, imgTickWalletWallet, tvFilterWalletWallet)
                setFilterUI(false, img_tick_hourly, tv_filter_hourly)
                rlClearWalletType.visibility = View.GONE
            }
        }
    }

    /**
     * Back closes the calendar first, then the filter panel. Only when neither is open does it
     * finish, with RESULT_OK and selected_date, which is null if no day was ever tapped.
     */
    override fun onBackPressed() {
        when {
            layoutCalender.visibility == View.VISIBLE -> manageCalenderVisibility(true)
            llFilter.visibility == View.VISIBLE -> showFiltersLayout(false)
            else -> {
                val bundle = Bundle()
                bundle.putString("selected_date", selectedDate)
                setResult(Activity.RESULT_OK, Intent().putExtras(bundle))
                Transition.exit(this)
            }
        }
    }

    /**
     * On open, both sections start collapsed with their arrows turned, and etSearch is reset to
     * the applied keyword; this setText fires the text watcher. Both directions run a 600 ms
     * animation on llFilter, and FiltersAnimationListener receives the direction and this
     * activity.
     */
    private fun showFiltersLayout(isShow: Boolean) {
        if (isShow) {
            vWallet.visibility = View.GONE
            rlWalletTypeArrow.rotation = 180f
            vTransaction.visibility = View.GONE
            rlTransactionTypeArrow.rotation = 180f
            etSearch.setText(searchKeyword)
        }
        val yoyo = YoYo.with(if (isShow) Techniques.BounceInDown else Techniques.SlideOutUp)
            .duration(600).withListener(FiltersAnimationListener(isShow, this))
        yoyo.playOn(llFilter)
    }

    /**
     * false opens the calendar and true closes it. Opening re-renders the month and refetches its
     * counts, then drops the calendar in over 500 ms. The views are made visible in
     * onAnimationStart so the entry animation can be seen. Closing slides the calendar up over 300
     * ms and sets the views GONE only in onAnimationEnd, so the exit animation can be seen.
     */
    internal fun manageCalenderVisibility(isCalenderVisible: Boolean) {
        if (!isCalenderVisible) {
            renderAndFetch()
            val yoyoInAnimation = YoYo.with(Techniques.BounceInDown).duration(500)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        layoutCalender.visibility = View.VISIBLE
                        ivCalendarOverlay.visibility = View.VISIBLE
                        YoYo.with(Techniques.FadeIn).duration(550).playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        AppManager.getInstance().logFirebaseEvent("open_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {
                        //no impl
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                        //no impl
                    }
                })
            yoyoInAnimation.playOn(layoutCalender)
        } else {
            val yoyoOutAnimation = YoYo.with(Techniques.SlideOutUp).duration(300)
                .withListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animator: Animator) {
                        YoYo.with(Techniques.FadeOut).duration(350).playOn(ivCalendarOverlay)
                    }

                    override fun onAnimationEnd(animator: Animator) {
                        layoutCalender.visibility = View.GONE
                        ivCalendarOverlay.visibility = View.GONE
                        AppManager.getInstance().logFirebaseEvent("close_calendar")
                    }

                    override fun onAnimationCancel(animator: Animator) {
                        //no impl
                    }

                    override fun onAnimationRepeat(animator: Animator) {
                        //no impl
                    }
                })
            yoyoOutAnimation.playOn(layoutCalender)
        }
    }


    /**
     * Updates the title and grid synchronously first; the task-count request then completes
     * asynchronously.
     */
    private fun renderAndFetch() {
        setMonthYear()
        renderMonthOnCalendar()
        fetchTasksCountFor()
    }


    /**
     * Sends month + 1 because the field is zero-based, so month 0 is sent as 1.
     * FetchTasksCountCallback is built with the month and year this request was made for. The
     * calendar spinner is shown here and is not hidden anywhere in this class.
     */
    private fun fetchTasksCountFor() {
        val month = this@AgentWalletActivity.month
        val year = this@AgentWalletActivity.year

        pbLoadingCalendar.visibility = View.VISIBLE
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("month", month + 1)
            .add("year", year)
            .add("version", "v2")
            .build()

        RestClient.getApiInterface(this).viewTasksForMonth(params.map)
            .enqueue(FetchTasksCountCallback(this, month, year))
    }

    /**
     * Uses Locale.getDefault() rather than Dependencies.getLocale. GregorianCalendar takes the
     * same zero-based month as the field.
     */
    private fun setMonthYear() {
        val format = SimpleDateFormat("MMMM yyyy", Locale.getDefault())
        val date = GregorianCalendar(year, month, 1).time
        tvMonthYear.text = format.format(date)
    }

    /**
     * Builds the cells for a six-week grid. The month's days come first, then dayOfWeek - 1 days
     * of the previous month are inserted at index 0, then the next month's days fill up to 42. For
     * example, with dayOfWeek 4, a previous month of 31 days and a 30-day month, inserting 31, 30,
     * 29 at the front gives 29, 30, 31. That makes 33 cells, and days 1 to 9 are appended. Padded
     * cells are flagged extra and built from a day number alone.
     */
    private fun renderMonthOnCalendar() {
        dateInfoList = ArrayList()
        val dateItems = dateUtils.getAllDatesInMonth(month, year)
        val firstDate = dateItems[0]
        val cal = GregorianCalendar(firstDate.year, firstDate.month, firstDate.day)
        val dayOfWeek = dateUtils.get(cal, Calendar.DAY_OF_WEEK)
        // Day count of the previous month; for month 0 this is month 11 of the previous year.
        val prevMonthLastDate = if (month == 0)
            dateUtils.getDaysCount(11, year - 1)
        else
            dateUtils.getDaysCount(month - 1, year)
        for (dateItem in dateItems) {
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfoList.add(dateInfo)
        }
        // pad the 6-week grid with trailing days of the previous month and leading days of the next
        for (i in 0 until dayOfWeek - 1) {
            val dateItem = DateItem.create(prevMonthLastDate - i)
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfo.setIsExtra(true)
            dateInfoList.add(0, dateInfo)
        }
        val remainingDaysToFill = 42 - dateInfoList.size
        for (i in 1..remainingDaysToFill) {
            val dateItem = DateItem.create(i)
            val dateInfo = DateInfo()
            dateInfo.dateItem = dateItem
            dateInfo.setIsExtra(true)
            dateInfoList.add(dateInfo)
            dateItems.add(DateItem.create(i))
        }
        invokeAdapter()
    }

    /**
     * Replaces calendarAdapter on every render. onClick later calls notifyDataSetChanged on it,
     * which relies on initCalendar having rendered at least once.
     */
    private fun invokeAdapter() {
        calendarAdapter = CalendarAdapter(this, dateInfoList)
        gvCalendar.adapter = calendarAdapter
    }

    /**
     * Binds the calendar views and wires previous, next and the month title to onClick. It then
     * renders the current month, which always happens on this first call because month and year
     * start at 0.
     */
    private fun initCalendar() {
        dateUtils = DateUtils.getInstance()
        tvTodayDate = findViewById(R.id.tvTodayDate)
        tvMonthYear = findViewById(R.id.tvMonthYear)
        pbLoadingCalendar = findViewById(R.id.pbLoadingCalendar)
        gvCalendar = findViewById(R.id.gvCalendar)
        findViewById<View>(R.id.btnPrevious).setOnClickListener(this)
        findViewById<View>(R.id.btnNext).setOnClickListener(this)
        tvMonthYear.setOnClickListener(this)
        renderCurrentMonth()
    }

    /**
     * Skips the re-render and the count request when the current month is already shown.
     */
    private fun renderCurrentMonth() {
        val cMonth = dateUtils.currentMonth
        val cYear = dateUtils.currentYear
        if (month == cMonth && year == cYear)
            return
        month = cMonth
        year = cYear
        renderAndFetch()
    }

    /**
     * Parses currentDate at midnight and compares day, zero-based month and year with the cell.
     * The highlight therefore follows the confirmed day, not the tapped one.
     */
    override fun isDateSelected(dateItem: DateItem): Boolean {
        val date = DateUtils.getInstance().getDate("$currentDate 00:00:00", this)
        val calendar = Calendar.getInstance()
        calendar.time = date
        return (dateItem.day == calendar.get(Calendar.DAY_OF_MONTH)) &&
                (dateItem.month == calendar.get(Calendar.MONTH)) &&
                (dateItem.year == calendar.get(Calendar.YEAR))
    }

    /**
     * Only records the tap, reformatted as "yyyy-MM-dd" so that it can later become currentDate.
     * Nothing is reloaded until View Transactions is pressed.
     */
    override fun onDateSelected(date: String) {
        val parsedDate = DateUtils.getInstance().getDate(date, this)
        selectedDate = DateUtils.getInstance().getFormattedDate(parsedDate, "yyyy-MM-dd")
    }

    override fun updateCalender(dateTasks: DateTasks) {
    }

    /**
     * A selected row gets a visible tick and semibold text; an unselected row gets an invisible
     * tick and light text. The color is set again after the style because a text appearance style
     * can carry its own textColor.
     */
    private fun setFilterUI(isSelect: Boolean, imgTick: ImageView, tvStatus: TextView) {
        imgTick.visibility = if (isSelect) View.VISIBLE else View.INVISIBLE
        tvStatus.setTextAppearance(this, if (isSelect) R.style.CustomTextAppearance_SemiBold else R.style.CustomTextAppearance_Light)
        tvStatus.setTextColor(resources.getColor(R.color.text_color))
    }

    /**
     * Unless this is a swipe refresh, the list and empty state are hidden and the shimmer is
     * started. This happens before the in-flight check, so a call made during a pending request
     * still shows the shimmer.
     */
    private fun loadTransaction(isSwipeRefresh: Boolean) {
        if (!isSwipeRefresh) {
            shimmerFrameLayout.visibility = View.VISIBLE
            shimmerFrameLayout.startShimmerAnimation()
            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.GONE
        }
        if (isApiHitInProgress) return
        isApiHitInProgress = true

        // Refreshes the date label so it matches the day being requested.
        setDateText(currentDate)
        // fleetInfo!! requires setData to have run first. The timezone is sent as the negation of
        // Dependencies.getTimeZoneInMinutes(). Optional filters are added below only when they are
        // set, so 0 and an empty keyword send nothing.
        val params = CommonParams.Builder()
            .add("access_token", Dependencies.getAccessToken(this))
            .add("fleet_id", fleetInfo!!.getFleet_id())
            .add("starting_date", currentDate)
            .add("ending_date", currentDate)
            .add("timezone", -Dependencies.getTimeZoneInMinutes())
            .add("limit", 999999999)
        if (walletType != 0) {
            params.add("wallet_type", walletType)
        }
        if (transactionType != 0) {
            params.add("transaction_type", transactionType)
        }
        if (!searchKeyword.isNullOrEmpty()) {
            params.add("reference_id", searchKeyword)
        }
        RestClient.getApiInterface(this).getAgentWalletData(params.build().map)
            .enqueue(LoadTransactionCallback(this))
    }

    /**
     * Stores the response and refreshes both the transaction list and the balance panel from it.
     */
    internal fun setTransactionData(walletData: WalletData) {
        this.walletData = walletData
        transactionList = this.walletData.getTransactionHistory()
        walletList = this.walletData.walletBalance
        setTransactionAdapter(transactionList)
        setWalletAdapter(walletList)
    }

    private fun checkThresholds() {
        val localFleetInfo = fleetInfo ?: return
        if (localFleetInfo.walletThresholdValue == null || localFleetInfo.walletDifferenceThreshold == -1) {
            return
        }

        val walletBalance = tvWalletBalanceValue.text.toString().toDouble()
        val creditBalance = tvCreditBalanceValue.text.toString().toDouble()
        val isAgentDifferenceThresholdSettingsEnabled = localFleetInfo.isWalletDifferenceThresholdEnabled
        if (isAgentDifferenceThresholdSettingsEnabled) {
            // Difference mode compares wallet minus credit: wallet 150, credit 40 and threshold
            // 100 give 110 >= 100, so the message shows; below the threshold it is hidden.
            findViewById<TextView>(R.id.text_view_threshold_message).visibility =
                if (walletBalance - creditBalance >= localFleetInfo.walletThresholdValue.toDouble()) View.VISIBLE else View.GONE
        } else {
            // Absolute mode ignores credit: wallet 150 against threshold 100 shows the message,
            // and wallet 90 hides it.
            findViewById<TextView>(R.id.text_view_threshold_message).visibility =
                if (walletBalance >= localFleetInfo.walletThresholdValue.toDouble()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Builds a new adapter on every load. A null or empty list shows llNoDataFound instead of the
     * RecyclerView.
     */
    private fun setTransactionAdapter(transactionList: ArrayList<Transaction>?) {
        if (transactionList != null && transactionList.isNotEmpty()) {
            transactionAdapter = TransactionAdapter(this, transactionList)
            rvTransactionList.adapter = transactionAdapter
            llNoDataFound.visibility = View.GONE
            rvTransactionList.visibility = View.VISIBLE
        } else {
            llNoDataFound.visibility = View.VISIBLE
            rvTransactionList.visibility = View.GONE
        }
    }

    /**
     * Resets the refresh spinner, the in-flight flag and the shimmer. Until this runs, the guard
     * in loadTransaction blocks every later load.
     */
    internal fun onWalletApiHitFinished() {
        srlRefreshTransaction.isRefreshing = false
        isApiHitInProgress = false
        shimmerFrameLayout.visibility = View.GONE
        shimmerFrameLayout.stopShimmerAnimation()
    }

    /**
     * Switches the filter icon, the empty-state image and both empty-state texts between the
     * filtered and unfiltered variants, based on isFilterApplied.
     */
    internal fun toggleFilter() {
        val isFilterApplied = isFilterApplied()
        imgFilterIcon.setImageResource(if (isFilterApplied) R.drawable.filter_applied_white else R.drawable.ic_combined_shape)
        imgSunFace.setBackgroundResource(if (isFilterApplied) R.drawable.ic_sad_face else R.drawable.ic_sun)
        tvNoTaskMessage.text =
            if (isFilterApplied) {
                Restring.getString(
                    this,
                    R.string.no_transaction_found_for_the_filter_applied
                )
            } else {
                Restring.getString(this, R.string.no_transaction_found_for_this_day)
            }
        tvAllClear.text = if (isFilterApplied) {
            Restring.getString(this, R.string.no_result_found)
        } else {
            Restring.getString(this, R.string.all_clear)
        }
    }

    /**
     * All four values are reset to "0.0" first, so a wallet type missing from the response shows
     * zero rather than the previous value.
     */
    private fun setWalletAdapter(walletList: ArrayList<Wallet>?) {
        tvWalletBalanceValue.text = "0.0"
        tvCreditBalanceValue.text = "0.0"
        hourlyEarningValue.text = "0.0"
        findViewById<TextView>(R.id.mealEarningValue).text = "0.0"
        // Types 1, 2 and 5 take their label from walletName; type 4 uses the localized
        // hourly-earning text in uppercase; other types are ignored. Thresholds are checked only
        // when the list has entries. A null or empty list restores the default uppercase labels
        // and leaves the values at "0.0".
        if (walletList != null && walletList.size > 0) {
            for (wallet in walletList) {
                when (wallet.walletType) {
                    1 -> {
                        tvWalletBalanceLabel.text = wallet.walletName
                        tvWalletBalanceValue.text =
                            Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }

                    2 -> {
                        tvCreditBalanceLabel.text = wallet.walletName
                        tvCreditBalanceValue.text = Utils.convertToTwoDecimal(
                            wallet.walletBalance,
                            Dependencies.getLocale(this)
                        )
                    }
                    4 -> {
                        hourlyEarningLabel.text =
                            Restring.getString(this, R.string.hourly_earning).uppercase(Dependencies.getLocale(this))
                        hourlyEarningValue.text = Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }
                    5 -> {
                        findViewById<TextView>(R.id.mealEarningLabel).text = wallet.walletName
                        findViewById<TextView>(R.id.mealEarningValue).text =
                            Utils.convertToTwoDecimal(wallet.walletBalance, Dependencies.getLocale(this))
                    }
                }
            }
            checkThresholds()
        } else {
            tvWalletBalanceLabel.text =
                Restring.getString(this, R.string.wallet).uppercase(Dependencies.getLocale(this))
            tvCreditBalanceLabel.text =
                Restring.getString(this, R.string.credit).uppercase(Dependencies.getLocale(this))
            hourlyEarningLabel.text =
                Restring.getString(this, R.string.hourly_earning).uppercase(Dependencies.getLocale(this))
            findViewById<TextView>(R.id.mealEarningLabel).text =
                Restring.getString(this, R.string.agent_meals).uppercase(Dependencies.getLocale(this))
        }
    }
}
