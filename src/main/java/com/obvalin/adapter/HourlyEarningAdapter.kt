/*
 * Shows one row per HourlyEarningData entry with its date, on-duty time and earning.
 * onBindViewHolder reads the entry at the bound position, formats the date through DateUtils with
 * a day-and-short-month pattern, and turns the on-duty minutes into text with parseMinutes.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.model.earnings.HourlyEarningData
import com.obvalin.utility.DateUtils

import java.util.ArrayList

class HourlyEarningAdapter(private val context: Activity, private val hourlyEarningData: ArrayList<HourlyEarningData>) :
        RecyclerView.Adapter<HourlyEarningAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }
                .inflate(R.layout.layout_hourly_earning, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val earningData = hourlyEarningData[position]

        viewHolder.dateTV.text = DateUtils.getInstance().parseDateAs(earningData.date,"dd MMM",context)
        viewHolder.hoursTV.text = parseMinutes(earningData.onDutyTime)
        viewHolder.earningTV.text = "${earningData.earning}"
    }

    override fun getItemCount() = hourlyEarningData.size

    private fun parseMinutes(onDutyTimeInMin: String) : String {
        val onDutyTime = onDutyTimeInMin.toDouble().toInt()
        // Below 60 the original string is shown unchanged, so "45.5" appears as "45.5 min" rather
        // than as its truncated value.
        return if(onDutyTime>=60) {
            val hours = onDutyTime / 60
            val minutes = onDutyTime % 60
            "$hours hr $minutes min"
        }else {
            "$onDutyTimeInMin min"
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val hoursTV: TextView = itemView.findViewById(R.id.hoursTV)
        val earningTV: TextView = itemView.findViewById(R.id.earningTV)
    }
}
