package com.obvalin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.obvalin.R
import com.obvalin.activities.AgentTagBasedIncentivesActivity
import com.obvalin.appdata.Restring
import com.obvalin.fragment.tagbasedincentives.HistoryTagIncentivesFragment
import com.obvalin.fragment.tagbasedincentives.TodayTagIncentivesFragment
import com.obvalin.model.incentive.TagIncentive

import java.util.ArrayList

/**
 * fm must not be null, since the !! throws otherwise.
 */
class IncentiveTagBasedTabAdapter(activity: AgentTagBasedIncentivesActivity, fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {
    private val mFragmentList = ArrayList<Fragment>()
    private val mFragmentTitleList: MutableList<String> = ArrayList()
    override fun getItem(position: Int): Fragment {
        return mFragmentList[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mFragmentTitleList[position]
    }

    override fun getCount(): Int {
        return mFragmentList.size
    }

    /**
     * New data is pushed into the fragments already created. PagerAdapter.notifyDataSetChanged is
     * not called, so page count and titles stay as they are.
     */
    fun notifyDataSetChanged(incentiveHistoryList: List<TagIncentive>, todayIncentive: Double) {
        for (fragment: Fragment in mFragmentList) {
            if (fragment is TodayTagIncentivesFragment)
                fragment.refreshData(todayIncentive)
            if (fragment is HistoryTagIncentivesFragment)
                fragment.refreshData(incentiveHistoryList)
        }
    }

    init {
        // Today sits at index 0 and History at index 1. Titles are added in the same order, so
        // getPageTitle(position) matches getItem(position). Pages the fragment manager restored
        // after a recreation are the ones the pager shows again, so they are taken over.
        mFragmentList.add(0, fm!!.fragments.firstOrNull { it is TodayTagIncentivesFragment } ?: TodayTagIncentivesFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.today))
        mFragmentList.add(1, fm.fragments.firstOrNull { it is HistoryTagIncentivesFragment } ?: HistoryTagIncentivesFragment())
        mFragmentTitleList.add(Restring.getString(activity, R.string.history))
    }
}
