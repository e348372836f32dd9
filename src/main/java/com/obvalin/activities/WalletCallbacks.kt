package com.obvalin.activities

import android.animation.Animator
import android.view.View
import com.obvalin.model.DateTasks
import com.obvalin.model.WalletData
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.utility.Utils

/** The day's transactions and balances; the load ends on every outcome. */
class LoadTransactionCallback(private val activity: AgentWalletActivity) : ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        activity.onWalletApiHitFinished()
        activity.toggleFilter()
        activity.setTransactionData(t.toResponseModel(WalletData::class.java))
    }

    override fun failure(message: String) {
        activity.onWalletApiHitFinished()
        activity.toggleFilter()
        activity.llNoDataFound.visibility = View.VISIBLE
        Utils.snackBar(activity, message)
    }
}

/**
 * The task count of each day of the month asked for; dropped when the calendar has moved to
 * another month meanwhile.
 */
class FetchTasksCountCallback(private val activity: AgentWalletActivity, private val month: Int, private val year: Int) :
    ResponseResolver<CommonResponse>(activity) {
    override fun success(t: CommonResponse) {
        if (activity.month != month || activity.year != year) return
        activity.pbLoadingCalendar.visibility = View.GONE
        val counts = t.toResponseModel(Array<DateTasks>::class.java).associateBy { it.date }
        for (dateInfo in activity.dateInfoList) {
            val item = dateInfo.dateItem ?: continue
            if (dateInfo.isExtra()) continue
            val dateTasks = counts[String.format("%04d-%02d-%02d", item.year, item.month + 1, item.day)] ?: continue
            dateInfo.dateTasks = dateTasks
            activity.updateCalender(dateTasks)
        }
        activity.calendarAdapter.notifyDataSetChanged()
    }

    override fun failure(message: String) {
        activity.pbLoadingCalendar.visibility = View.GONE
        Utils.snackBar(activity, message)
    }
}

/** Shows the filter panel as it starts to slide in, and removes it once it has slid out. */
class FiltersAnimationListener(private val isShow: Boolean, private val activity: AgentWalletActivity) : Animator.AnimatorListener {
    override fun onAnimationStart(animation: Animator) {
        if (isShow) activity.llFilter.visibility = View.VISIBLE
    }

    override fun onAnimationEnd(animation: Animator) {
        if (!isShow) activity.llFilter.visibility = View.GONE
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationRepeat(animation: Animator) {}
}
