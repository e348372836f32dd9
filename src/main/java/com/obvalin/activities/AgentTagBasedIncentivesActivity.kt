/*
 * Shows the incentive data passed in the launching intent as tabs in a ViewPager that is linked to
 * a TabLayout. onCreate reads the serialized IncentiveData, wires the adapter into the pager and
 * the tabs to the pager, and only then hands the adapter the tag incentives and today's incentive.
 */
package com.obvalin.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvalin.R
import com.obvalin.adapter.IncentiveTagBasedTabAdapter
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * The tag-based incentives in its extras, on a Today and a History tab.
 */
class AgentTagBasedIncentivesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_based_incentives)
        findViewById<TextView>(R.id.tvTitle).text = Restring.getString(this, R.string.incentives)
        findViewById<View>(R.id.llBack).setOnClickListener { Transition.exit(this) }
        // The extra is keyed by the class name of IncentiveData; a missing extra gives an empty
        // IncentiveData, so the tabs still render.
        val incentiveData = intent.getSerializableExtra(IncentiveData::class.java.name) as IncentiveData? ?: IncentiveData()
        val tabAdapter = IncentiveTagBasedTabAdapter(this, supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = tabAdapter
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        tabAdapter.notifyDataSetChanged(incentiveData.tagIncentives, incentiveData.todayIncentive)
    }
}
