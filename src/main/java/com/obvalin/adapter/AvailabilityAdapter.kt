/*
 * Binds availability entries to rows of the availability_item layout, each row showing up to four
 * coloured status dots, one per entry in that row's nested list. ViewHolder finds the row's
 * clickable parent and its four dots once per inflated view. onBindViewHolder paints the dots and
 * attaches a click handler to the row. When AccessControl allows schedule updates, a tap opens
 * EditScheduleActivity for a result, passing the matching Day from the host ScheduleActivity.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.activities.EditScheduleActivity
import com.obvalin.activities.ScheduleActivity
import com.obvalin.appdata.AccessControl
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.model.availability.AvailabilityCustomData
import com.obvalin.model.availability.Day
import com.obvalin.utility.Transition

class AvailabilityAdapter(
    private val activity: Activity, private var availabilityList: ArrayList<AvailabilityCustomData>
) :
    RecyclerView.Adapter<AvailabilityAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflates without attaching to the parent, so the RecyclerView can add the view itself.
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.availability_item, parent, false)
        // Keeps every row at least 600 pixels wide, whatever its content.
        view.minimumWidth = 600
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val availabilityData = availabilityList[position]
        availabilityData.let {
            val availabilityCustomData: ArrayList<AvailabilityCustomData> = it.availabilityCustomDatas
            var view: View? = null
            // The nested index picks the dot: 0 to vStatus, 1 to vStatus2, 2 to vStatus3 and 3 to
            // vStatus4.
            for ( i in 0 until availabilityCustomData.size) {
                when (i) {
                    0 -> {
                        view = viewHolder.vStatus
                    }
                    1 -> {
                        view = viewHolder.vStatus2
                    }
                    2 -> {
                        view = viewHolder.vStatus3
                    }
                    3 -> {
                        view = viewHolder.vStatus4
                    }
                }
                // Only available, unavailable and busy set a drawable; any other status leaves the
                // dot's current background as it was.
                when (Constants.AvailableStatus.getStatusByCode(availabilityCustomData[i].getAvailableStatus())) {
                    Constants.AvailableStatus.AVAILABLE -> view!!.setBackgroundResource(R.drawable.available_oval)
                    Constants.AvailableStatus.UNAVAILABLE -> view!!.setBackgroundResource(R.drawable.unavailable_oval)
                    Constants.AvailableStatus.BUSY -> view!!.setBackgroundResource(R.drawable.busy_oval)
                    else -> {
                    }
                }
            }
        }
        viewHolder.llParent.setOnClickListener {
            // The cast requires the host to be ScheduleActivity, and getAvailabilityData must be
            // non-null, or the tap throws.
            val scheduleActivity = activity as ScheduleActivity
            if (AccessControl.isUpdateSchedule(activity, scheduleActivity.getAvailabilityData()!!.isEdit)) {
                AppManager.getInstance().logFirebaseEvent("sched_date_selected")
                val bundle = Bundle()
                // Positions past the day count wrap to a day index; with NO_OF_DAYS of 7, position
                // 9 maps to day 2 and position 3 stays 3.
                val pos = if (position >= scheduleActivity.NO_OF_DAYS) position % scheduleActivity.NO_OF_DAYS else position
                // The Day is stored under its class name as the key, so the edit screen can read
                // it back.
                bundle.putSerializable(Day::class.java.name, scheduleActivity.getAvailabilityData()!!.days[pos])
                // Request code 528 identifies this result when it returns to the host activity.
                Transition.transitForResult(
                    activity,
                    EditScheduleActivity::class.java,
                    528, bundle
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return availabilityList.size
    }

    // Replaces the whole list and redraws all items
    fun updateList(availabilityList: ArrayList<AvailabilityCustomData>) {
        this.availabilityList = availabilityList
        notifyDataSetChanged()
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val llParent: RelativeLayout
        var vStatus: View
        var vStatus2: View
        var vStatus3: View
        var vStatus4: View

        init {
            llParent = itemView.findViewById(R.id.llParent)
            vStatus = itemView.findViewById(R.id.vStatus)
            vStatus2 = itemView.findViewById(R.id.vStatus2)
            vStatus3 = itemView.findViewById(R.id.vStatus3)
            vStatus4 = itemView.findViewById(R.id.vStatus4)
        }
    }

    /**
     * The !! throws NullPointerException if this holder is built with a null view.
     */
    inner class EmptyViewHolder(itemView: View?) : RecyclerView.ViewHolder(
        itemView!!
    )
}
