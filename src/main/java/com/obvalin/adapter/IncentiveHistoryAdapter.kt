/*
 * Lists weekly incentive reports, one row each, showing the report's day, month and year, its
 * completed-task count and its incentive amount prefixed by a currency string. The adapter keeps
 * the list passed to its constructor, and refreshAdapterDataSet rewrites that list's contents and
 * the currency before redrawing every row.
 */
package com.obvalin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obvalin.R
import com.obvalin.appdata.Restring
import com.obvalin.model.incentive.IncentiveData
import com.obvalin.model.incentive.WeeklyReport
import com.obvalin.utility.DateUtils

import java.util.ArrayList

class IncentiveHistoryAdapter(private val mContext: Context, private val weeklyReports: ArrayList<WeeklyReport>) : RecyclerView.Adapter<IncentiveHistoryAdapter.ViewHolder>() {
    /**
     * Starts from the default currency of a fresh IncentiveData and is replaced on each
     * refreshAdapterDataSet call.
     */
    private var currency = IncentiveData().currency

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }
                .inflate(R.layout.adapter_incentive_history_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
        val position = holder.adapterPosition
        val weeklyReport = weeklyReports[position]
        // creationDatetime is read with a pattern that has milliseconds and a literal Z, then
        // reformatted twice: the two-digit day for dateTV and the short month with year for
        // monthTV.
        holder.dateTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd")
        holder.monthTV.text = DateUtils.getInstance().parseDateAs(weeklyReport.creationDatetime, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM yyyy")
        holder.tasksCountTV.text = Restring.getString(mContext, R.string.task_nextgoal) + " " + weeklyReport.taskCompletedToday
        // Currency and amount are joined with no separator between them.
        holder.totalIncentiveTV.text = currency + weeklyReport.incentives
    }

    override fun getItemCount(): Int {
        return weeklyReports.size
    }

    fun refreshAdapterDataSet(weeklyReports: ArrayList<WeeklyReport>, currency: String) {
        this.weeklyReports.clear()
        this.weeklyReports.addAll(weeklyReports)
        this.currency = currency
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val dateTV: TextView = itemView.findViewById(R.id.dateTV)
        val tasksCountTV: TextView = itemView.findViewById(R.id.tasksCountTV)
        val totalIncentiveTV: TextView = itemView.findViewById(R.id.totalIncentiveTV)
        val monthTV: TextView = itemView.findViewById(R.id.monthTV)
    }

}
