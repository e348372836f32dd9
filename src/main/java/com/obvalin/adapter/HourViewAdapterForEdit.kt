/*
 * Supplies a 96-row RecyclerView column of quarter-hour time labels for an edit layout, with rows
 * 0 to 23 drawn as blank spacers. getItemViewType chooses the row type from
 * HOUR_VISIBILITY_OFFSET, onCreateViewHolder inflates hour_view_item_edit or item_empty_view to
 * match, and onBindViewHolder writes a time label into data rows only.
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
import com.obvalin.utility.DateUtils

import java.text.SimpleDateFormat
import java.util.Locale

class HourViewAdapterForEdit(private val activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var ITEM_EMPTY = 0
    private val sdf: SimpleDateFormat
    private val ITEM_DATA = 1
    // Rows up to this position are rendered as empty placeholders
    private val HOUR_VISIBILITY_OFFSET = 23
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_DATA) {
            val view = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    .let { it as LayoutInflater }
                    .inflate(R.layout.hour_view_item_edit, parent, false)
            ViewHolder(view)
        } else {
            val view = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    .let { it as LayoutInflater }
                    .inflate(R.layout.item_empty_view, parent, false)
            EmptyViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Rows at or below position 23 are empty holders and are skipped, so the ViewHolder cast
        // is only applied to rows that getItemViewType marked as data.
        if (viewHolder.adapterPosition > HOUR_VISIBILITY_OFFSET) (viewHolder as ViewHolder).tvTime.text = interpretTime(position)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position > HOUR_VISIBILITY_OFFSET) ITEM_DATA else ITEM_EMPTY
    }

    private fun interpretTime(position: Int): String {
        // Each row is 15 minutes, so 96 rows span a full day; position 25 gives 375 minutes, min
        // 15 and hour 6, passed as getTimeIn12Hours(6, 15), and the first labeled row, 24, gives
        // (6, 0).
        val minutes = position * 15
        val min = minutes % 60
        val hour = minutes / 60
        return DateUtils.getInstance().getTimeIn12Hours(hour,min)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }

    inner class EmptyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    override fun getItemCount(): Int {
        return 96
    }

    init {
        sdf = SimpleDateFormat("hh:mm\na", Locale.ENGLISH)
    }
}
