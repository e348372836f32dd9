/*
 * Edits the slots of one Day received in the intent and hands the same, mutated Day back. Two
 * RecyclerViews sit side by side: hour labels from HourViewAdapterForEdit and the slot rows from
 * SlotAdapter, which reads and writes day.slots directly. Toggling a slot changes its status code
 * in place, and onBackPressed returns the whole Day under its class-name key, whether or not
 * anything was changed.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.HourViewAdapterForEdit
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.Day
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Transition

/**
 * One day of the schedule, a row each quarter hour beside the 15-minute column. A tap turns a
 * slot available or unavailable (a busy slot stays busy); back returns the day.
 */
class EditScheduleActivity : BaseActivity() {
    private lateinit var day: Day

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_schedule)
        // The Day extra is required; a missing or differently typed extra makes this cast throw.
        day = intent.getSerializableExtra(Day::class.java.name) as Day
        findViewById<TextView>(R.id.tvTitle).text = day.date
        // The back control goes through onBackPressed, so the edited Day is returned rather than
        // dropped.
        findViewById<View>(R.id.llBack).setOnClickListener { onBackPressed() }
        findViewById<RecyclerView>(R.id.rvHours).apply {
            layoutManager = LinearLayoutManager(this@EditScheduleActivity)
            adapter = HourViewAdapterForEdit(this@EditScheduleActivity)
        }
        findViewById<RecyclerView>(R.id.rvSlots).apply {
            layoutManager = LinearLayoutManager(this@EditScheduleActivity)
            adapter = SlotAdapter()
        }
    }

    override fun onBackPressed() {
        // The result is always RESULT_OK, even when no slot was touched.
        setResult(RESULT_OK, Intent().putExtra(Day::class.java.name, day))
        Transition.exit(this)
    }

    private inner class SlotAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(this@EditScheduleActivity).inflate(R.layout.item_schedule_slot, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val slot = day.slots[position]
            // Any status code that is neither AVAILABLE nor BUSY is drawn with the unavailable
            // oval.
            val status = Constants.AvailableStatus.getStatusByCode(slot.getAvailableStatus())
            holder.itemView.findViewById<View>(R.id.vSlot).setBackgroundResource(when (status) {
                Constants.AvailableStatus.AVAILABLE -> R.drawable.available_oval
                Constants.AvailableStatus.BUSY -> R.drawable.busy_oval
                else -> R.drawable.unavailable_oval
            })
            holder.itemView.setOnClickListener {
                if (status == Constants.AvailableStatus.BUSY) return@setOnClickListener
                // An UNAVAILABLE slot, or one with an unrecognised status, becomes AVAILABLE.
                slot.status = if (status == Constants.AvailableStatus.AVAILABLE) Constants.AvailableStatus.UNAVAILABLE.code
                else Constants.AvailableStatus.AVAILABLE.code
                // The click handler holds the status read at bind time, so the row must be rebound
                // for the next tap to see the new one; for example, an AVAILABLE slot becomes
                // UNAVAILABLE, is rebound, and a second tap makes it AVAILABLE again.
                notifyItemChanged(position)
            }
        }

        override fun getItemCount() = day.slots.size
    }
}
