/*
 * Lists tasks for rescheduling and collects new times through chained platform date and time
 * pickers. onBindViewHolder decides from the task type which of the pickup and delivery times are
 * shown. pickTime parses the current value, opens a DatePickerDialog and then a TimePickerDialog,
 * and reports the result to TaskDateChangeInterface. The adapter never writes the new time into
 * the task, so the row only shows it if the listener updates taskList before the rebind.
 */
package com.obvalin.adapter

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.model.Task
import com.obvalin.utility.DateUtils
import java.util.Calendar

/**
 * A row a connected task with the times it can be moved to: a pickup its pickup time, a delivery
 * its delivery time, an appointment (or mobile-workforce task) its start and end. Tapping a time
 * picks a date, then a time, and reports it in the user's date and time format.
 */
class RescheduleTaskAdapter(
    private val activity: Activity,
    private val context: Context,
    private val taskList: ArrayList<Task>,
    private val listener: TaskDateChangeInterface
) : RecyclerView.Adapter<RescheduleTaskAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_reschedule_task, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = taskList[position]
        val type = task.taskType
        // Any type other than pickup or delivery is labelled as an appointment.
        holder.tvTaskType.text = context.getString(when (type) {
            Constants.TaskType.PICK_UP -> R.string.pickup
            Constants.TaskType.DELIVERY -> R.string.delivery
            else -> R.string.appointment
        }) + " #" + task.jobId
        // A pickup shows only the start, a delivery only the end, and every other type shows both;
        // the start is jobPickupDatetime and the end jobDeliverDatetime.
        val hasStart = type != Constants.TaskType.DELIVERY
        val hasEnd = type != Constants.TaskType.PICK_UP
        holder.tvStartTime.visibility = if (hasStart) View.VISIBLE else View.GONE
        holder.tvEndTime.visibility = if (hasEnd) View.VISIBLE else View.GONE
        holder.tvStartTime.text = task.jobPickupDatetime
        holder.tvEndTime.text = task.jobDeliverDatetime
        // The position is read at click time, so a row that has moved still reports its current
        // index.
        holder.tvStartTime.setOnClickListener { pickTime(holder.bindingAdapterPosition, task.jobPickupDatetime, true) }
        holder.tvEndTime.setOnClickListener { pickTime(holder.bindingAdapterPosition, task.jobDeliverDatetime, false) }
    }

    private fun pickTime(position: Int, current: String?, isStartTime: Boolean) {
        // The same format parses the current value and formats the chosen one, so the reported
        // string keeps the user's format.
        val format = Dependencies.getDateAndTimeFormat(context)
        val calendar = Calendar.getInstance()
        // A null or unparseable current value leaves the pickers opened at the current moment.
        DateUtils.getInstance().getDate(current, format)?.let { calendar.time = it }
        DatePickerDialog(activity, { _, year, month, day ->
            calendar.set(year, month, day)
            TimePickerDialog(activity, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // isStartTime is true for the pickup or start field and false for the delivery or
                // end field.
                listener.onTaskDateChange(position, DateUtils.getInstance().getFormattedDate(calendar.time, format), isStartTime)
                notifyItemChanged(position)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    override fun getItemCount() = taskList.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTaskType: TextView = itemView.findViewById(R.id.tvTaskType)
        val tvStartTime: TextView = itemView.findViewById(R.id.tvStartTime)
        val tvEndTime: TextView = itemView.findViewById(R.id.tvEndTime)
    }

    interface TaskDateChangeInterface {
        /**
         * time is already formatted in the user's date and time format.
         */
        fun onTaskDateChange(position: Int, time: String, isStartTime: Boolean)
    }
}
