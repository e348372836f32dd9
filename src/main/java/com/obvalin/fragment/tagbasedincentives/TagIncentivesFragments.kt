/*
 * Two incentive tabs keep their last data in a field and draw it through show, which does nothing
 * until the view exists. onViewCreated calls show again, so data passed to refreshData before or
 * after the view is created both appear. The today tab formats one amount. The history tab
 * flattens every tag's weekly reports into one adapter list with one currency for all rows.
 */
package com.obvalin.fragment.tagbasedincentives

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.IncentiveHistoryAdapter
import com.obvalin.appdata.Dependencies
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.TagIncentive
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.Utils

/** Today's incentive amount; data handed in before the view exists shows once it does. */
class TodayTagIncentivesFragment : BaseFragmentX() {
    private var todayIncentive = 0.0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_today_tag_incentives, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = show()

    fun refreshData(todayIncentive: Double) {
        this.todayIncentive = todayIncentive
        show()
    }

    private fun show() {
        view?.findViewById<TextView>(R.id.tvTodayIncentive)?.text =
            Utils.convertToTwoDecimal(todayIncentive, Dependencies.getLocale(requireContext()))
    }
}

/** Every tag's weekly reports in one list; an empty list shows the empty view. */
class HistoryTagIncentivesFragment : BaseFragmentX() {
    private var tagIncentives: List<TagIncentive> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_history_tag_incentives, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<RecyclerView>(R.id.rvHistory).apply {
            layoutManager = LinearLayoutManager(requireContext())
            // The adapter starts empty and is always an IncentiveHistoryAdapter, which show relies
            // on when it casts.
            adapter = IncentiveHistoryAdapter(requireContext(), ArrayList())
        }
        show()
    }

    fun refreshData(tagIncentives: List<TagIncentive>) {
        this.tagIncentives = tagIncentives
        show()
    }

    private fun show() {
        val view = view ?: return
        // For example, two tags with 3 and 2 weekly reports give one list of 5 rows, in tag order.
        val reports = ArrayList(tagIncentives.flatMap { it.weeklyReports })
        // The first tag's currency labels every row; with no tags, the default currency of a fresh
        // IncentiveData is used.
        val currency = tagIncentives.firstOrNull()?.currency ?: IncentiveData().currency
        (view.findViewById<RecyclerView>(R.id.rvHistory).adapter as IncentiveHistoryAdapter).refreshAdapterDataSet(reports, currency)
        view.findViewById<View>(R.id.llNoDataFound).visibility = if (reports.isEmpty()) View.VISIBLE else View.GONE
    }
}
