/*
 * Binds a list of DateInfo to the cells of a month grid. The hosting activity must implement
 * CalenderListener: the adapter asks it which date is selected while drawing and reports each tap
 * to it. tappedPosition keeps the last tapped cell locally, and every tap redraws the whole grid.
 */
package com.obvalin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.obvalin.R
import com.obvalin.listener.CalenderListener
import com.obvalin.model.DateInfo

/**
 * The month grid: each cell shows its day and its task count. The days around the month are
 * greyed and cannot be picked; the day the host reports selected is marked, the tapped one framed.
 */
class CalendarAdapter(private val activity: Activity, private val dateInfoList: ArrayList<DateInfo>) : BaseAdapter() {
    /**
     * The cast throws at construction if the activity does not implement CalenderListener.
     */
    private val listener = activity as CalenderListener
    /**
     * -1 means no cell has been tapped yet.
     */
    private var tappedPosition = -1

    override fun getCount() = dateInfoList.size

    override fun getItem(position: Int) = dateInfoList[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(activity).inflate(R.layout.item_calendar_day, parent, false)
        val dateInfo = dateInfoList[position]
        // Every entry must carry a dateItem; a null one throws here.
        val dateItem = dateInfo.dateItem!!
        val tvDay = view.findViewById<TextView>(R.id.tvDay)
        val tvTaskCount = view.findViewById<TextView>(R.id.tvTaskCount)
        tvDay.text = dateItem.day.toString()
        val count = dateInfo.dateTasks?.count ?: 0
        // A count of zero, or no dateTasks at all, leaves the count blank.
        tvTaskCount.text = if (count > 0) count.toString() else ""
        val color = if (dateInfo.isExtra()) R.color.text_color_30 else R.color.text_color
        tvDay.setTextColor(ContextCompat.getColor(activity, color))
        view.setBackgroundResource(when {
            // Selection wins over the tapped frame, and days outside the month are never shown as
            // selected; resource 0 clears the background of a recycled view.
            !dateInfo.isExtra() && listener.isDateSelected(dateItem) -> R.drawable.calendar_selected
            position == tappedPosition -> R.drawable.calendar_tapped
            else -> 0
        })
        view.setOnClickListener {
            if (dateInfo.isExtra()) return@setOnClickListener
            tappedPosition = position
            // The month is stored zero-based, hence the +1; month 0 and day 5 give "-01-05
            // 00:00:00" after the year.
            listener.onDateSelected(String.format("%04d-%02d-%02d 00:00:00", dateItem.year, dateItem.month + 1, dateItem.day))
            // The whole grid is refreshed, so the cell tapped before loses its frame.
            notifyDataSetChanged()
        }
        return view
    }
}
