/*
 * Supplies a 24-row RecyclerView column of hour labels in which the first six rows are blank
 * spacers. getItemViewType splits rows at HOUR_VISIBILITY_OFFSET, onCreateViewHolder inflates a
 * matching holder for each type, and onBindViewHolder fills a label only for rows past the offset,
 * turning the row index into a time through DateUtils.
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

class HourViewAdapter(private val activity: Activity) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var ITEM_EMPTY = 0
    private val ITEM_DATA = 1
    // Rows up to this position are rendered as empty placeholders
    private val HOUR_VISIBILITY_OFFSET = 5

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM_DATA) {
            val view = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }
                .inflate(R.layout.hour_view_item, parent, false)
            ViewHolder(view)
        } else {
            val view = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                .let { it as LayoutInflater }
                .inflate(R.layout.item_empty_view, parent, false)
            EmptyViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // Uses the same threshold as getItemViewType, so only rows built as ViewHolder reach the
        // cast; rows 0 to 5 hold an empty view and are left unbound.
        if (viewHolder.adapterPosition > HOUR_VISIBILITY_OFFSET)
            (viewHolder as ViewHolder).tvTime.text = interpretTime(position)

    }

    override fun getItemViewType(position: Int): Int {
        return if (position > HOUR_VISIBILITY_OFFSET) ITEM_DATA else ITEM_EMPTY
    }

    private fun interpretTime(position: Int): String {
        // Each row is one whole hour, so min is always 0 and hour equals the position; for
        // position 7, minutes is 420, giving getTimeIn12Hours(7, 0).
        val minutes = position * 60
        val min = minutes % 60
        val hour = minutes / 60
        return DateUtils.getInstance().getTimeIn12Hours(hour,min)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTime: TextView = itemView.findViewById(R.id.tvTime)
    }

    inner class EmptyViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    override fun getItemCount() = 24
}
